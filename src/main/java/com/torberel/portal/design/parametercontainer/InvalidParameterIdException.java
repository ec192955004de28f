/*
 * Signals that BrowserSection rejected a parameter as null, without a usable id, or using the
 * reserved "$content" prefix.
 */
package com.torberel.portal.design.parametercontainer;

import com.torberel.portal.design.PortalDesignException;

public class InvalidParameterIdException extends PortalDesignException
{
  public InvalidParameterIdException()
  {
    super();
  }
  
  public InvalidParameterIdException(String message)
  {
    super(message);
  }
}
