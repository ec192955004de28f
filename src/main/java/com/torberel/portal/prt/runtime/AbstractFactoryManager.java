/*
 * Process-wide table that maps each factory's key to the factory. getInstance creates the single
 * instance lazily with double-checked locking on the volatile field. It calls init before
 * publishing the instance, so get and put always find a table.
 */
package com.torberel.portal.prt.runtime;

import java.util.Hashtable;

public class AbstractFactoryManager
{
  private Hashtable m_factories = null;
  private static volatile AbstractFactoryManager mm_instance = null;

  public void init()
  {
    this.m_factories = new Hashtable();
  }

  public static AbstractFactoryManager getInstance()
  {
    if (mm_instance == null)
      synchronized (AbstractFactoryManager.class)
      {
        if (mm_instance == null)
        {
          AbstractFactoryManager instance = new AbstractFactoryManager();
          instance.init();
          // Publishing only after init means a thread that reads the volatile field never sees a
          // null table.
          mm_instance = instance;
        }
      }
    return mm_instance;
  }

  public IAbstractFactory get(String aKey)
  {
    // Returns null for an unknown key.
    return (IAbstractFactory)this.m_factories.get(aKey);
  }

  public void put(IAbstractFactory aFactory)
  {
    // A factory whose key is already present replaces the earlier one. A null key makes Hashtable
    // throw NullPointerException.
    this.m_factories.put(aFactory.getKey(), aFactory);
  }
}
