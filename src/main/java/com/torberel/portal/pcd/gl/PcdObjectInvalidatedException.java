/*
 * A checked PCD naming exception with a type of its own, so callers can catch it apart from other
 * naming errors. A given cause is kept as the root cause by PcdNamingException.
 */
package com.torberel.portal.pcd.gl;

/**
 * PCD exception: PcdObjectInvalidatedException.
 */
public class PcdObjectInvalidatedException extends PcdNamingException {

  private static final long serialVersionUID = 1L;

  public PcdObjectInvalidatedException() {
    super();
  }

  public PcdObjectInvalidatedException(String message) {
    super(message);
  }

  public PcdObjectInvalidatedException(String message, Throwable exception) {
    super(message, exception);
  }
}
