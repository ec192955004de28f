package com.torberel.portal.pcd.gl;

import javax.naming.NamingException;

/**
 * Checked naming exception of the PCD; the nested exception is kept as the root cause.
 */
public class PcdNamingException extends NamingException {

  private static final long serialVersionUID = 1L;

  public PcdNamingException() {
    super();
  }

  public PcdNamingException(String message) {
    super(message);
  }

  public PcdNamingException(Throwable exception) {
    // A null cause gives a null message and no root cause; otherwise the cause's message is
    // reused.
    this(exception == null ? null : exception.getMessage(), exception);
  }

  public PcdNamingException(String message, Throwable exception) {
    super(message);
    if (exception != null) {
      setRootCause(exception);
    }
  }
}
