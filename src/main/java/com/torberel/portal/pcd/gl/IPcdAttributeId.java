package com.torberel.portal.pcd.gl;

import java.util.Enumeration;

/**
 * The id of a PCD attribute, made of components; meta attributes carry a suffix component.
 */
public interface IPcdAttributeId extends Comparable<IPcdAttributeId> {

  /**
   * Components are read by index, from 0 to size() - 1.
   */
  public String get(int index);

  public int size();

  public Enumeration<String> getElements();

  public String getMetaAttributeSuffix();

  /**
   * Being Comparable, ids can be sorted. compareTo should agree with equals.
   */
  public boolean isMetaAttributeId();
}
