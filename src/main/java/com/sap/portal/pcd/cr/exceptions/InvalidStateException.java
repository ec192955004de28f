/*
 * A checked change-recording failure, since it extends PcdChangeRecordingException, a
 * NamingException.
 */
package com.sap.portal.pcd.cr.exceptions;

/**
 * Change-recording exception: InvalidStateException.
 */
public class InvalidStateException extends PcdChangeRecordingException {

  private static final long serialVersionUID = 1L;

  public InvalidStateException(String message) {
    super(message);
  }

  /**
   * The message is taken from the cause, or is null for a null cause.
   */
  public InvalidStateException(Throwable cause) {
    super(cause);
  }

  public InvalidStateException(String message, Throwable cause) {
    super(message, cause);
  }
}
