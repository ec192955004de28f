package com.torberel.portal.prt.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * This interface has to be implemented by MulitValuedMap objects
 */
public interface MultiValuedMap {
  /**
   * Add a (key,value) pair to the map
   */
  public void put(Object key, Object value);

  /**
   * Remove a key from the map
   */
  public void remove(Object key);

  /**
   * Remove a (key,value) pair to the map. 
   *	If value is null, remove the entire key.
   */
  public void remove(Object key, Object value);

  /**
   * Obtain an enumeration of the keys list
   */
  public Enumeration getKeysEnumeration();

  /**
   * Get list of keys
   */
  public void getKeys(Object results[]);

  /**
   * Size of the map
   */
  public int size();

  /**
   * Obtain the number of values corresponding to the given key (can be 0)
   */
  public int getValueCount(Object key);

  /**
   * Obtain an iterator on a key values
   */
  public Iterator getValuesIterator(Object key);

  /**
   * Obtain the list of values corresponding to the given key
   */
  public void getValues(Object key, Object results[]);

  /**
   * Obtain a value corresponding to the given key (if any, null otherwise)
   */
  public Object getValue(Object key);

  /**
   * Empty the map
   */
  public void clear();

}
