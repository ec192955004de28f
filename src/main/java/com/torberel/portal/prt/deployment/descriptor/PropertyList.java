/*
 * Holds properties twice, in a name-keyed map for lookup and in a list for positional access. Both
 * are created together on the first addProperty call, so until then getLength gives 0 and item and
 * getProperty give null.
 */
package com.torberel.portal.prt.deployment.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PropertyList implements IPropertyList, Serializable
{
  private static final long serialVersionUID = -68399939497511341L;
  private HashMap<String, IProperty> mm_propertiesMap = null;
  private ArrayList<IProperty> mm_propertiesArrayList = null;
  
  public int getLength()
  {
    // The length comes from the map, so it counts distinct names.
    return ((mm_propertiesMap != null) ? mm_propertiesMap.size() : 0);
  }
  
  public IProperty item(int pos)
  {
    try
    {
      // A negative or too-large pos, or a call before the first add while the list is still null,
      // throws, and the exception is turned into null; for example, item(3) on two entries gives
      // null.
      return mm_propertiesArrayList.get(pos);
    }
    catch(Exception e)
    {
      return null;
    }
  }
  
  public IProperty getProperty(String name)
  {
    if (mm_propertiesMap == null)
    {
      return null;
    }
    else
    {
      return mm_propertiesMap.get(name);
    }
  }
  
  protected void addProperty(IProperty property)
  {
    if (mm_propertiesMap == null)
    {
      mm_propertiesMap = new HashMap<String, IProperty>();
      mm_propertiesArrayList = new ArrayList<IProperty>();
    }
    // A later property with the same name replaces the earlier one in the map.
    mm_propertiesMap.put(property.getName(), property);
    
    // indexOf matches by equals, so an equal property keeps its original position instead of
    // moving to the end.
    int index = mm_propertiesArrayList.indexOf(property);
    
    //now add this property to the list, replace it if already existing
    if (index == -1)
    {
      mm_propertiesArrayList.add(property);
    }
    else
    {
      mm_propertiesArrayList.set(index, property);
    }  
  }
}
