/*
 * Thrown by BrowserSection when a parameter's browser descriptor is not the same instance as the
 * section's own descriptor.
 */
package com.torberel.portal.design.parametercontainer;

import com.torberel.portal.design.PortalDesignException;

public class ParameterDoesNotMatchBrowserSectionException extends PortalDesignException
{
  public ParameterDoesNotMatchBrowserSectionException()
  {
    super();
  }
  
  public ParameterDoesNotMatchBrowserSectionException(String message)
  {
    super(message);
  }
}
