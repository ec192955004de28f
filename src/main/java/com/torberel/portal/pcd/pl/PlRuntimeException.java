package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.PcdRuntimeException;

/**
 * This class represents runtime exceptions in PCD
 */
public class PlRuntimeException extends PcdRuntimeException{

    private static final long serialVersionUID = 1L;
    private static final String exceptionClassName = "PlRuntimeException";
  /**
   * @param message exception message
   */
  public PlRuntimeException(String message) {
    super(message);
  }

  /**
   * @param exception nested exception
   */
  public PlRuntimeException(Throwable exception) {
    // Without a message, the fixed class name is passed as the message, so the nested cause
    // carries the detail.
    super(exceptionClassName, exception);
  }

  /**
   * @param message exception message
   * @param exception nested exception
   */
  public PlRuntimeException(String message, Throwable exception) {
    super(message, exception);
  }
}
