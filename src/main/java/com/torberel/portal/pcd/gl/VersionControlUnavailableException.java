/*
 * A narrower kind of VersionControlException: a handler for the parent also receives it, while a
 * handler for this type sees only this case. The constructors forward the message and cause
 * unchanged.
 */
package com.torberel.portal.pcd.gl;

/**
 * PCD exception: VersionControlUnavailableException.
 */
public class VersionControlUnavailableException extends VersionControlException {

  private static final long serialVersionUID = 1L;

  public VersionControlUnavailableException() {
    super();
  }

  public VersionControlUnavailableException(String message) {
    super(message);
  }

  public VersionControlUnavailableException(String message, Throwable exception) {
    super(message, exception);
  }
}
