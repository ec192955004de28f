/*
 * Keeps services in insertion order for indexed access and in a name-keyed map for lookup. Both
 * are created on the first addService; until then getLength is 0 and item and getService return
 * null.
 */
package com.torberel.portal.prt.deployment.descriptor;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceList implements IServiceList
{
  private HashMap<String, IService> mm_serviceMap = null;
  private ArrayList<IService> mm_serviceArrayList = null;
  
  protected ServiceList()
  {
  }
  
  public int getLength()
  {
    // Counts list entries, so two services added under one name both count.
    return ((mm_serviceArrayList == null) ? 0 : mm_serviceArrayList.size());
  }

  public IService item(int pos)
  {
    try
    {
      // An out-of-range pos or a still-null list throws, and the exception is mapped to null.
      return mm_serviceArrayList.get(pos);
    }
    catch(Exception e)
    {
      return null;
    }
  }
  
  public IService getService(String name)
  {
    if (mm_serviceMap != null)
    {
      return mm_serviceMap.get(name);
    }
    else
    {
      return null;
    }
  }
  
  protected void addService(IService service)
  {
    if (mm_serviceMap == null)
    {
      mm_serviceMap = new HashMap<String, IService>();
      mm_serviceArrayList = new ArrayList<IService>();
    }
    // A repeated name overwrites the map entry, so getService returns the newest one, while the
    // list below still keeps every service added.
    mm_serviceMap.put(service.getName(), service);
    mm_serviceArrayList.add(service);
  }
}
