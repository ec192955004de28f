package com.sap.portal.pcd.cr.exceptions;

/**
 * Change-recording exception: the change list asked for does not exist.
 */
public class ChangeListNotFoundException extends PcdChangeRecordingException {

  private static final long serialVersionUID = 1L;

  public ChangeListNotFoundException(String message) {
    super(message);
  }

  /**
   * Wraps a cause; the superclass takes the message from it.
   */
  public ChangeListNotFoundException(Throwable cause) {
    super(cause);
  }
}
