package com.torberel.portal.pcd.gl;

/**
 * Thrown when a PCD lock cannot be set, read or released.
 */
public class LockingException extends PcdNamingException {

  private static final long serialVersionUID = 1L;

  public LockingException(String message) {
    super(message);
  }

  public LockingException(Throwable exception) {
    // A null cause gives a null message instead of failing while building the exception.
    super(exception == null ? null : exception.getMessage(), exception);
  }

  public LockingException(String message, Throwable exception) {
    super(message, exception);
  }
}
