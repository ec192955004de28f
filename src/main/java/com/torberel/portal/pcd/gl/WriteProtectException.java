package com.torberel.portal.pcd.gl;

/**
 * Thrown when an object is changed while the PCD is write protected.
 */
public class WriteProtectException extends PcdRuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked via PcdRuntimeException, so changing methods need not declare it.
   */
  public WriteProtectException(String message) {
    super(message);
  }
}
