package com.torberel.portal.prt.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class implements a multi-valued map
 */
public class MultiValuedHashMap implements MultiValuedMap {
  
  // Uses a hashtable containing for each key a hashset
  // of the values
  private Hashtable mm_keysToValues;

  public MultiValuedHashMap() {
    this(2);
  }

  public MultiValuedHashMap(int initialCapacity) {
    mm_keysToValues = new Hashtable(initialCapacity);
  }

  /**
   * Add a (key,value) pair to the map
   */
  public void put(Object key, Object value) {
    synchronized (this) {
      // Values are held in a HashSet, so adding an equal value twice stores it once.
      HashSet values = (HashSet) mm_keysToValues.get(key);
      if (values == null) {
        values = new HashSet(1);
        values.add(value);
        mm_keysToValues.put(key, values);
      } else {
        values.add(value);
      }
    }
  }

  /**
   * Remove a key from the map
   */
  public void remove(Object key) {
    synchronized (this) {
      remove(key, null);
    }
  }

  /**
   * Remove all (key,value) pairs corresponding to the given key and value 
   * If value is null, remove the entire key
   */
  public void remove(Object key, Object value) {
    synchronized (this) {
      if (value == null) {
        // Hashtable forbids null keys, so a null key throws NullPointerException here and in put.
        mm_keysToValues.remove(key);
      } else {
        HashSet values = (HashSet) mm_keysToValues.get(key);
        if (values != null) {
          // Removing the last value leaves an empty set under the key, so size() still counts it
          // and getValueCount returns 0.
          values.remove(value);
        }
      }
    }
  }

  /**
   * Obtain an enumeration of the keys list
   */
  public Enumeration getKeysEnumeration() {
    return mm_keysToValues.keys();
  }

  /**
   * Get list of keys
   */
  public void getKeys(Object results[]) {
    // The array must be at least size() long to be filled; otherwise toArray fills a new array,
    // which is discarded.
    mm_keysToValues.keySet().toArray(results);
  }

  /**
   * Size of the map
   */
  public int size() {
    return mm_keysToValues.size();
  }

  /**
   * Obtain the number of values corresponding to the given key (can be 0)
   */
  public int getValueCount(Object key) {
    HashSet values = (HashSet) mm_keysToValues.get(key);
    if (values != null) {
      return values.size();
    }
    return 0;
  }

  /**
   * Obtain an iterator on a key values
   */
  public Iterator getValuesIterator(Object key) {
    HashSet values = (HashSet) mm_keysToValues.get(key);
    if (values != null) {
      // Not locked; the iterator is over the live set and fails if the set changes while
      // iterating.
      return values.iterator();
    }
    return null;
  }

  /**
   * Obtain the list of values corresponding to the given key
   */
  public void getValues(Object key, Object results[]) {
    synchronized (this) {
      HashSet values = (HashSet) mm_keysToValues.get(key);
      if (values != null) {
        // Results must be at least getValueCount(key) long to receive the values; if the key is
        // absent the array is left unchanged.
        values.toArray(results);
      }
    }
  }

  /**
   * Obtain a value corresponding to the given key (if any, null otherwise)
   */
  public Object getValue(Object key) {
    Iterator it = getValuesIterator(key);
    if (it != null)
      if (it.hasNext())
        return it.next();
    return null;
  }

  /**
   * Empty the map
   */
  public void clear() {
    mm_keysToValues.clear();
  }

}
