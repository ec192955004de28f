package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.pl.PcdName;

/**
 * This Exception should be thrown from within Services that
 * access the internal structure of a PCD object, if this object
 * resides inside a unit.
 */
public class IllegalAccessIntoUnitException extends PcdNamingException
{
  private static final String ERROR_ILLEGAL_ACCESS_INTO_UNITS = "[pcd.gl.Xfs]: Cannot provide access to XfsObjects within units.";
  
  private PcdName unitName;
  private XfsObject unitObject;
  
  private XfsObject childObject;

  /**
   * The child must be set, since getMessage reads its name.
   */
  public IllegalAccessIntoUnitException(XfsObject aUnitObject, PcdName aUnitName, XfsObject aChildObject) {
    super(ERROR_ILLEGAL_ACCESS_INTO_UNITS);
    unitName = aUnitName;
    unitObject = aUnitObject;	
    childObject = aChildObject;
  }

  public PcdName getUnitName() {
    return unitName;
  }
  
  protected XfsObject getUnitObject() {
  	return unitObject;
  }
  
  public XfsObject getChildObject() {
	  return childObject;  
  }
  
  @Override
  public String getMessage() {
  	// Adds the unit and child names to the base message; a null unit name or child causes a
  	// NullPointerException here.
  	return super.getMessage() + "\nUnit: " + unitName.toString() + "\nChild in unit: " + childObject.getName().toString();
  }
  
}
