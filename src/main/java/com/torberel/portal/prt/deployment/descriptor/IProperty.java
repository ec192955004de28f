/*
 * A named property with a settable value and nested child properties looked up by name.
 */
package com.torberel.portal.prt.deployment.descriptor;

public interface IProperty
{
  public String getName();

  public String getValue();

  public void setValue(String value);
  
  public IProperty getProperty(String name);
  
  public IPropertyList getProperties();
  

}
