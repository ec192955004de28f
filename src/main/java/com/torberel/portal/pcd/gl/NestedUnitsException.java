/*
 * The message is built on each getMessage call from the two names filled in by the setters; a name
 * never set prints as "null", as in "Unit null cannot be created inside unit x".
 */
package com.torberel.portal.pcd.gl;

/**
 * Thrown when a unit would be created inside another unit.
 */
public class NestedUnitsException extends PcdNamingException {

  private static final long serialVersionUID = 1L;

  private String innerUnit;

  private String outerUnit;

  public NestedUnitsException() {
    super();
  }

  public void setInnerUnit(String innerUnit) {
    this.innerUnit = innerUnit;
  }

  public void setOuterUnit(String outerUnit) {
    this.outerUnit = outerUnit;
  }

  public String getMessage() {
    return "Unit " + innerUnit + " cannot be created inside unit " + outerUnit;
  }
}
