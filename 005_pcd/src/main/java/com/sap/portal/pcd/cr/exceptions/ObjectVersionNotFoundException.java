package com.sap.portal.pcd.cr.exceptions;

/**
 * Change-recording exception: ObjectVersionNotFoundException.
 */
public class ObjectVersionNotFoundException extends PcdChangeRecordingException {

  private static final long serialVersionUID = 1L;

  public ObjectVersionNotFoundException(String message) {
    super(message);
  }

  public ObjectVersionNotFoundException(Throwable cause) {
    super(cause);
  }
}
