/*
 * A checked PCD naming exception type and the base of VersionControlUnavailableException, so
 * catching this class also catches that subclass. A given cause is kept as the root cause.
 */
package com.torberel.portal.pcd.gl;

/**
 * PCD exception: VersionControlException.
 */
public class VersionControlException extends PcdNamingException {

  private static final long serialVersionUID = 1L;

  public VersionControlException() {
    super();
  }

  public VersionControlException(String message) {
    super(message);
  }

  public VersionControlException(String message, Throwable exception) {
    super(message, exception);
  }
}
