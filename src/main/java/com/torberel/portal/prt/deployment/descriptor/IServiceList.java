/*
 * Holds services, read by index or looked up by name.
 */
package com.torberel.portal.prt.deployment.descriptor;

public interface IServiceList
{
  
  public int getLength();
  
  public IService item(int index);
  
  public IService getService(String name);

}
