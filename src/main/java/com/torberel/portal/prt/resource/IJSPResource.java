/*
 * Holds a JSP resource's path and its component name as two plain get/set pairs.
 */
package com.torberel.portal.prt.resource;

public abstract interface IJSPResource
{
  public abstract String getResourcePath();

  public abstract void setResourcePath(String aResourcePath);

  public abstract String getComponentName();

  public abstract void setComponentName(String aComponentName);
}
