/*
 * Declares a JNDI Attribute with PCD extras: typed add, set and get methods for primitives and
 * binary streams, texts keyed by Locale, the inheritance, storage and text-type values, the value
 * type, the structured id and meta attributes. Indexed variants address one value by position, as
 * the JNDI Attribute methods do. Several Attribute and Object methods are redeclared here.
 */
package com.torberel.portal.pcd.gl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * An attribute of a PCD object: typed values, texts per locale, and the flags that the
 * persistence layer keeps with it.
 */
public interface IPcdAttribute extends Attribute {

  /** the locale of a text that holds for all locales */
  public static final Locale EMPTY_LOCALE = new Locale("", "");

  /** length of the prefix "com.sap.portal.pcd.gl." of the attribute ids that the PCD itself uses */
  public static final int GL_NAMESPACE_PREFIX_LENGTH = "com.sap.portal.pcd.gl.".length();

  /**
   * Suffixes of an attribute id in a search filter that compare strings with the collator
   * strength of that name.
   */
  public static interface SEARCH {

    /**
     * The three constants differ only in the strength word, and each begins and ends with a colon.
     */
    public static final String COMPARE_STRENGTH_PRIMARY = ":com.sap.portal.pcd.gl.compareStrengthPrimary:";

    public static final String COMPARE_STRENGTH_SECONDARY = ":com.sap.portal.pcd.gl.compareStrengthSecondary:";

    public static final String COMPARE_STRENGTH_TERTIARY = ":com.sap.portal.pcd.gl.compareStrengthTertiary:";
  }

  public Object clone();

  /**
   * The adders follow the JNDI pattern. Each indexed form inserts at a position and returns
   * nothing. Each unindexed form returns a boolean, as Attribute.add(Object) does to report
   * whether the value was added.
   */
  public boolean add(Object value);

  public void add(int ix, Object value);

  /**
   * Binary values come from an InputStream plus an int length. Reading the stream may throw
   * IOException.
   */
  public void addBinaries(int ix, InputStream is, int length) throws IOException;

  public boolean addBinaries(InputStream is, int length) throws IOException;

  public void addBoolean(int ix, boolean value);

  public boolean addBoolean(boolean value);

  public void addByte(int ix, byte value);

  public boolean addByte(byte value);

  public void addDouble(int ix, double value);

  public boolean addDouble(double value);

  public void addInt(int ix, int value);

  public boolean addInt(int value);

  public void addLong(int ix, long value);

  public boolean addLong(long value);

  public String set(Locale locale, String value);

  /**
   * In the JNDI contract, set(int, Object) returns the value it replaced. Each typed setter
   * returns its own type, so setBoolean returns a boolean and setBinaries returns Object.
   */
  public Object set(int ix, Object value);

  public Object setBinaries(int ix, InputStream is, int length) throws IOException;

  public boolean setBoolean(int ix, boolean value);

  public byte setByte(int ix, byte value);

  public double setDouble(int ix, double value);

  public void setInheritance(String value);

  public int setInt(int ix, int value);

  public long setLong(int ix, long value);

  public void setStorage(String value);

  public void setTextType(String textType);

  public Object remove(int ix);

  public String remove(Locale locale);

  public boolean remove(Object attrval);

  public void clear();

  /**
   * Texts are read, written and removed per Locale through the get, set and remove forms that take
   * a Locale. Each of these forms works with a String.
   */
  public String get(Locale locale);

  /**
   * The typed getters without an argument parallel Attribute.get(), which returns a single value.
   * The int forms take a position.
   */
  public boolean getBoolean();

  public boolean getBoolean(int ix);

  public byte getByte();

  public byte getByte(int ix);

  public double getDouble();

  public double getDouble(int ix);

  public String getInheritance();

  public int getInt();

  public int getInt(int ix);

  public long getLong();

  public long getLong(int ix);

  /**
   * Takes a whole Attributes set as argument and returns an untyped Enumeration.
   */
  public Enumeration getMetaAttributes(Attributes attributes);

  public String getNamespace();

  public Locale getOriginalLocale();

  public IPcdAttributeId getPcdId();

  public String getStorage();

  public String getTextType();

  public PcdAttributeValueType getType();

  public boolean hasType(PcdAttributeValueType valueType);

  public boolean isReadOnly();

  public boolean contains(Object attrval);

  public Object get() throws NamingException;

  public Object get(int index) throws NamingException;

  public NamingEnumeration<?> getAll() throws NamingException;

  public DirContext getAttributeDefinition() throws NamingException;

  public DirContext getAttributeSyntaxDefinition() throws NamingException;

  public String getID();

  public boolean isOrdered();

  public int size();

  public int getAttributeValueTypeInt();

  public void trimToSize();

  public PcdAttributeValueType getAttributeValueType();

  public String toString();

  public boolean equals(Object other);

  public int hashCode();
}
