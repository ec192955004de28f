package com.torberel.portal.pcd.gl;

/**
 * PCD exception: NestedUnitsException.
 */
public class NestedUnitsException extends PcdNamingException {

  private static final long serialVersionUID = 1L;

  public NestedUnitsException() {
    super();
  }

  public NestedUnitsException(String message) {
    super(message);
  }

  public NestedUnitsException(String message, Throwable exception) {
    super(message, exception);
  }
}
