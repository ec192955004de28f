package com.sap.portal.pcd.cr.exceptions;

/**
 * Change-recording exception: no recorded version of the object exists.
 */
public class ObjectVersionNotFoundException extends PcdChangeRecordingException {

  /**
   * Serialized form id; changing it makes older serialized instances unreadable.
   */
  private static final long serialVersionUID = 1L;

  public ObjectVersionNotFoundException(String message) {
    super(message);
  }

  public ObjectVersionNotFoundException(Throwable cause) {
    super(cause);
  }
}
