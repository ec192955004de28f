/*
 * Adapts a plain Enumeration of name-class pairs to JNDI's NamingEnumeration. This class supplies
 * the two element methods, and the base class maps hasMore, next and close onto them.
 * PlContext.list wraps a Vector's elements in it.
 */
package com.torberel.portal.pcd.pl;

import java.util.Enumeration;

import javax.naming.NamingEnumeration;

/*****************************************************************************************/

/** class for implementing NamingEnumeration
 */


final class PlNamingEnumeration extends PlNamingEnumerationBase<PlNameClassPair> implements NamingEnumeration<PlNameClassPair>
{
  ////////////////////////////////////////////////////////////////////////////////////
  // members
  ////////////////////////////////////////////////////////////////////////////////////
  private Enumeration<PlNameClassPair> myEnumeration;

  ////////////////////////////////////////////////////////////////////////////////////
  // constructor
  ////////////////////////////////////////////////////////////////////////////////////
  public PlNamingEnumeration (Enumeration<PlNameClassPair> actEnum)
  {
    super();
    // Keeps the given enumeration without copying. A null argument is accepted here and fails on
    // the first hasMoreElements or nextElement call.
    myEnumeration = actEnum;
  } // constructor PlNamingEnumeration

  ////////////////////////////////////////////////////////////////////////////////////
  // methods
  ////////////////////////////////////////////////////////////////////////////////////
  public boolean hasMoreElements()
  {
    return myEnumeration.hasMoreElements();
  }

  public PlNameClassPair nextElement()
  {
    return myEnumeration.nextElement();
  }
} // class PlNamingEnumeration
