/*
 * Base that implements NamingEnumeration's hasMore, next and close on top of abstract
 * hasMoreElements and nextElement, so subclasses only supply the Enumeration methods.
 */
package com.torberel.portal.pcd.pl;

import java.util.NoSuchElementException;

import javax.naming.NamingException;

/*****************************************************************************************/

/** base class for naming enumerations
 */

abstract class PlNamingEnumerationBase<T>
{
  abstract public boolean hasMoreElements();
  abstract public T nextElement();

  // methods of NamingEnumeration

  public void close()
  {
  }

  public boolean hasMore()
  {
    return hasMoreElements();
  }

  public T next() throws NamingException
  {
    try
    {
      return nextElement();
    }
    catch (NoSuchElementException nsee)
    {
      // Turns exhaustion into the NamingException that next declares, keeping the original as its
      // cause.
      NamingException ne = new NamingException("PlNamingEnumeration.next failed: " +
        nsee.getMessage());
      ne.initCause(nsee);
      throw ne;
    }
  }
} // abstract class PlNamingEnumerationBase<T>
