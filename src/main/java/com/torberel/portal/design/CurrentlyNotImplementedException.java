package com.torberel.portal.design;

/**
 * this exception should be thrown if something in this development state is not currently implemented.
 */
public class CurrentlyNotImplementedException extends PortalDesignException {

  /**
   * Creates the exception without a message.
   */
  public CurrentlyNotImplementedException() {
  }

  /**
   * @param message	Reason why something is currently not implmented
   */
  public CurrentlyNotImplementedException(String message) {
    super(message);
  }

}
