/*
 * The constructors pass the message and cause straight to RuntimeException. WriteProtectException
 * and PcdInconsistentUpdateException in this package build on it.
 */
package com.torberel.portal.pcd.gl;

/**
 * Unchecked exception of the PCD.
 */
public class PcdRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public PcdRuntimeException(String message) {
    super(message);
  }

  public PcdRuntimeException(Throwable exception) {
    super(exception);
  }

  public PcdRuntimeException(String message, Throwable exception) {
    super(message, exception);
  }
}
