package com.sap.portal.pcd.cr.exceptions;

/**
 * Change-recording exception: PcdChangeRecordingException.
 */
public class PcdChangeRecordingException extends Exception {

  private static final long serialVersionUID = 1L;

  public PcdChangeRecordingException(String message) {
    super(message);
  }

  public PcdChangeRecordingException(Throwable cause) {
    super(cause);
  }

  public PcdChangeRecordingException(String message, Throwable cause) {
    super(message, cause);
  }
}
