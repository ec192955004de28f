/*
 * Immutable holder for a child's atomic name and implementation class name, built by
 * PlContext.list for each child and read back when destroying or printing a tree.
 */
package com.torberel.portal.pcd.pl;

public final class PlNameClassPair
{
  ////////////////////////////////////////////////////////////////////////////////////
  // members
  ////////////////////////////////////////////////////////////////////////////////////
  private String atomicName;
  private String objectClass;

  ////////////////////////////////////////////////////////////////////////////////////
  // methods
  ////////////////////////////////////////////////////////////////////////////////////

  public PlNameClassPair (String anAtomicName, String anObjectClass)
  {
    // Neither value is checked, so either may be null and is returned as given.
    atomicName = anAtomicName;
    objectClass = anObjectClass;
  } // c'tor

  public String getAtomicName ()
  {
    return atomicName;
  }

  public String getObjectClass ()
  {
    return objectClass;
  }

} // class PlNameClassPair
