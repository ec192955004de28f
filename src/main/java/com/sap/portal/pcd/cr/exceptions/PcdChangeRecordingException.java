package com.sap.portal.pcd.cr.exceptions;

import javax.naming.NamingException;

/**
 * A failure of change recording; the cause is kept as the root cause.
 */
public class PcdChangeRecordingException extends NamingException {

  private static final long serialVersionUID = 1L;

  public PcdChangeRecordingException(String message) {
    super(message);
  }

  public PcdChangeRecordingException(Throwable cause) {
    // A null cause gives a null message.
    this(cause == null ? null : cause.getMessage(), cause);
  }

  public PcdChangeRecordingException(String message, Throwable cause) {
    super(message);
    // NamingException has no cause constructor, so the cause is attached as the root cause.
    setRootCause(cause);
  }
}
