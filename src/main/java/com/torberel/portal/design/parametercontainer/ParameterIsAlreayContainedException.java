/*
 * Thrown by BrowserSection when the section already holds a parameter with the id being added.
 */
package com.torberel.portal.design.parametercontainer;

import com.torberel.portal.design.PortalDesignException;

public class ParameterIsAlreayContainedException extends PortalDesignException
{
  public ParameterIsAlreayContainedException()
  {
    super();
  }
  
  public ParameterIsAlreayContainedException(String message)
  {
    super(message);
  }
}
