/*
 * A checked change-recording failure, since it extends PcdChangeRecordingException, a
 * NamingException.
 */
package com.sap.portal.pcd.cr.exceptions;

/**
 * Change-recording exception: VersionStorageException.
 */
public class VersionStorageException extends PcdChangeRecordingException {

  private static final long serialVersionUID = 1L;

  public VersionStorageException(String message) {
    super(message);
  }

  /**
   * The message is taken from the cause, or is null for a null cause.
   */
  public VersionStorageException(Throwable cause) {
    super(cause);
  }

  public VersionStorageException(String message, Throwable cause) {
    super(message, cause);
  }
}
