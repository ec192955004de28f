/*
 * Fixed set of four namespaces, each holding an int id, a binary id and a name, which the private
 * constructor registers in two static lookup tables. The four static constants are the only
 * instances, so the tables fill during class initialization. Lookups by name, int id or binary id
 * then return those shared instances. Equality and hashing use only the int id.
 */
package com.torberel.portal.pcd.pl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*****************************************************************************************
  PlNamespace
*****************************************************************************************/
public final class PlNamespace implements Serializable
{
  ////////////////////////////////////////////////////////////////////////////////////
  // attributes
  ////////////////////////////////////////////////////////////////////////////////////
  private static final long serialVersionUID = 0L;

  /**
   * Sizes allArray, so each int id constant below must lie in 0..3 or the constructor's array
   * store throws.
   */
  private static final int NUMBER_OF_TYPES = 4;

  /**
   * Both tables must be initialized before the constants below, because each constant's
   * constructor writes into them during static initialization. Declaring them later would make
   * that write hit a null table.
   */
  private static Map<PlBinaryId, PlNamespace> allMap = new HashMap<PlBinaryId, PlNamespace>();
  private static PlNamespace[] allArray = new PlNamespace[NUMBER_OF_TYPES];
  
  public static final int DATA_PL_NAMESPACES_ID = 0;
  public static final int USER_PL_NAMESPACES_ID = 1;
  public static final int SCHEMA_PL_NAMESPACES_ID = 2;
  public static final int UCD_PL_NAMESPACES_ID = 3;
  
  public static final PlNamespace DATA = new PlNamespace(DATA_PL_NAMESPACES_ID, PlBinaryId.DATA_AREA, "DataArea");
  public static final PlNamespace USER = new PlNamespace(USER_PL_NAMESPACES_ID, PlBinaryId.USER_AREA, "UserArea");
  
  public static final PlNamespace SCHEMA = new PlNamespace(SCHEMA_PL_NAMESPACES_ID, PlBinaryId.SCHEMA_AREA, "SchemaArea");
  public static final PlNamespace UCD = new PlNamespace(UCD_PL_NAMESPACES_ID, PlBinaryId.UCD_AREA, "UcdArea"); 
  
  private int intId;
  private PlBinaryId binaryId;
  private String name;

  ////////////////////////////////////////////////////////////////////////////////////
  // methods
  ////////////////////////////////////////////////////////////////////////////////////
  private PlNamespace (int anIntId, PlBinaryId aBinaryId, String aName)
  {
    intId = anIntId;
    binaryId = aBinaryId;
    allMap.put(binaryId, this);
    allArray[anIntId] = this;
    
    name = aName;
  }

  public int getIntId ()
  {
    return intId;
  }

  public PlBinaryId getBinaryId ()
  {
    return binaryId;
  }
  
  public boolean equals (Object theOther)
  {
    if (theOther != null && theOther instanceof PlNamespace)
    {
      return intId == ((PlNamespace)theOther).intId;
    }
    else
    {
      return false;
    }
  }

  public int hashCode ()
  {
    // Hash by int id, consistent with equals.
    return intId;
  }

  /**
   * Linear scan over the registered namespaces that throws on an unknown name instead of returning
   * null.
   */
  public static PlNamespace getNamespaceByName (String aName)
  {
	Iterator<PlNamespace> it = allMap.values().iterator();
	while (it.hasNext())
	{
	  PlNamespace currentNamespace = it.next();
	  if (currentNamespace.getName().equals(aName))
	  {
	    return currentNamespace;
	  }
	}
	
	throw new PlRuntimeException("no namespace with name " + aName);
  }
  
  /**
   * Indexes the array directly, so an id outside 0..3 throws ArrayIndexOutOfBoundsException.
   */
  public static PlNamespace getNamespaceByIntId (int anIntValue)
  {
    return allArray[anIntValue];
  }
  
  /**
   * Returns null for an unregistered binary id, and the match relies on PlBinaryId's equals and
   * hashCode as HashMap keys.
   */
  public static PlNamespace getNamespaceByBinaryId (PlBinaryId aBinaryId)
  {
    return allMap.get(aBinaryId);
  }

  public String getName()
  {
  	return name;
  }
  
  public static byte count ()
  {
    return NUMBER_OF_TYPES;
  }
} // class PlNamespace
