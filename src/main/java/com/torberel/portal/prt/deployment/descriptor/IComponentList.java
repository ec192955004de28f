/*
 * Holds a list of components, read by index or looked up by name.
 */
package com.torberel.portal.prt.deployment.descriptor;

public interface IComponentList{
  
  public int getLength();
  public IComponent item(int index);
  
  public IComponent getComponent(String name);

}
