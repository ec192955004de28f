/*
 * A checked change-recording failure, since it extends PcdChangeRecordingException, which is a
 * NamingException.
 */
package com.sap.portal.pcd.cr.exceptions;

/**
 * Change-recording exception: ChangeRecordingLockException.
 */
public class ChangeRecordingLockException extends PcdChangeRecordingException {

  private static final long serialVersionUID = 1L;

  public ChangeRecordingLockException(String message) {
    super(message);
  }

  /**
   * The message becomes the cause's message, or null when the cause is null.
   */
  public ChangeRecordingLockException(Throwable cause) {
    super(cause);
  }

  public ChangeRecordingLockException(String message, Throwable cause) {
    super(message, cause);
  }
}
