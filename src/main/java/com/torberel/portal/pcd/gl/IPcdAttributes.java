package com.torberel.portal.pcd.gl;

import java.util.Locale;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * The attributes of a PCD object; attributes are also found by their structured id.
 */
public interface IPcdAttributes extends Attributes {

  /**
   * These take a structured id in place of the String ids of the inherited get, put and remove.
   */
  public Attribute get(IPcdAttributeId pcdAttributeId);

  public Attribute put(IPcdAttributeId pcdAttributeId, Object val);

  public Attribute remove(IPcdAttributeId pcdAttributeId);

  /**
   * Attributes.clone does not clone the attributes themselves; this asks for a deep copy.
   */
  public IPcdAttributes getDeepClone();

  public void setOriginalLocale(Locale originalLocale);

  public boolean isReadOnly();

  /**
   * Narrows Attributes.getAll to an enumeration of Attribute.
   */
  public NamingEnumeration<Attribute> getAll();
}
