/*
 * Holds a configuration's properties, read by name or by index, with values that can be set by
 * name.
 */
package com.torberel.portal.prt.deployment.descriptor;

public interface IConfiguration 
{

  public IProperty getProperty(String name);

  public String getPropertyValue(String name);
  
  public IPropertyList getProperties();

  public int getLength();

  public IProperty item(int index);

  public void setPropertyValue(String name, String value);   
}
