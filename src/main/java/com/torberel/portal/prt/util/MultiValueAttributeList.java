package com.torberel.portal.prt.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * This class implements a structure used to manage multi-values attributes
 */
public class MultiValueAttributeList {
  private MultiValuedHashMap mm_map;

  /**
   * Constructor with default initial capacity
   */
  public MultiValueAttributeList() {
    this(2);
  }

  /**
   * Constructor with given initial capacity
   * 
   * @param initialCapacity
   *          the initial capacity
   */
  public MultiValueAttributeList(int initialCapacity) {
    mm_map = new MultiValuedHashMap(initialCapacity);
  }

  /**
   * Add an attribute with its value to the list
   */
  public void add(String attribute, String value) {
    mm_map.put(attribute, value);
  }

  /**
   * Remove the given attribute to the list
   */
  public void remove(String attribute) {
    mm_map.remove(attribute);
  }

  /**
   * Remove a value from an attribute to the list
   */
  public void remove(String attribute, String value) {
    mm_map.remove(attribute, value);
  }

  /**
   * Obtain the list of attribute nams
   */
  public String[] getAttributeNames() {
    // Locks the map so that the key count and the copied keys come from the same state; otherwise
    // a key added in between could be dropped or make toArray allocate a new array.
    synchronized (mm_map) {
      String results[] = new String[mm_map.size()];
      mm_map.getKeys(results);
      return results;
    }
  }

  /**
   * Obtain an enumeration of the list of attributes names
   */
  public Enumeration getAttributesEnumeration() {
    // Not locked; the enumeration reflects the map as it changes.
    return mm_map.getKeysEnumeration();
  }

  /**
   * Obtain an iterator of attributes values
   */
  public Iterator getAttributeValuesIterator(String name) {
    return mm_map.getValuesIterator(name);
  }

  /**
   * Obtain an array of attributes values
   */
  public String[] getAttributeValues(String name) {
    // Locks the map so that the count and the copied values agree; returns null instead of an
    // empty array when the attribute has no values.
    synchronized (mm_map) {
      int n = mm_map.getValueCount(name);
      if (n > 0) {
        String results[] = new String[n];
        mm_map.getValues(name, results);
        return results;
      } else {
        return null;
      }
    }
  }

  /**
   * Returns one value of the attribute; which one is undefined for several values, since they are
   * held in a HashSet.
   */
  public String getAttribute(String name) {
    return (String) mm_map.getValue(name);
  }

}
