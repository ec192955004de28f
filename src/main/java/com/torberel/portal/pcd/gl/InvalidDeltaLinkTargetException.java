/*
 * A PcdNamingException subclass with no state of its own; its three constructors pass no message,
 * a message, or a message and a cause to the superclass.
 */
package com.torberel.portal.pcd.gl;

/**
 * PCD exception: InvalidDeltaLinkTargetException.
 */
public class InvalidDeltaLinkTargetException extends PcdNamingException {

  private static final long serialVersionUID = 1L;

  public InvalidDeltaLinkTargetException() {
    super();
  }

  public InvalidDeltaLinkTargetException(String message) {
    super(message);
  }

  public InvalidDeltaLinkTargetException(String message, Throwable exception) {
    super(message, exception);
  }
}
