/*
 * Represents an attribute whose values are not localized text. Its five text-only operations (text
 * type, get/set by locale, original locale) each throw IllegalStateException. Its only own
 * behaviour is lazy loading: readLazyReadValues acts only for BINARY_STREAM attributes and then
 * walks every value through readBinaryValues.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.util.Locale;

import javax.naming.NamingException;

public class PlStandardAttribute extends PlAttribute implements com.torberel.portal.pcd.gl.IPcdAttribute, Cloneable, java.io.Serializable {

  private static final long serialVersionUID = 1L;

  public PlStandardAttribute(Object id, boolean isOrdered, int attrValType, int inheritanceType, int storageType, int initialCapacity) {
    super(id, isOrdered, attrValType, inheritanceType, storageType, initialCapacity);
  }

  public PlStandardAttribute(Object id, boolean isOrdered, int attrValType, int inheritanceType, int storageType) {
    super(id, isOrdered, attrValType, inheritanceType, storageType);
  }

  /**
   * Calls getByteArray for each index from 0 to size minus 1 and discards the results; it first
   * throws IllegalStateException unless the value type number is 7.
   */
  private void readBinaryValues() throws NamingException {
    // if correctly called should not happen
    if (getAttributeValueTypeInt() != 7) {
      throw new java.lang.IllegalStateException("try to read binary value, attribute value type = " + getAttributeValueType().getName());
    }
    int size = this.size();
    for (int i = 0; i < size; i++) {
      getByteArray(i);
    }
  }
  /**
   * For any value type other than BINARY_STREAM this does nothing, so readBinaryValues is reached
   * only behind this guard.
   */
  void readLazyReadValues() throws NamingException {
      // only binary lazy read handling
      if( getAttributeValueType() == PcdAttributeValueType.BINARY_STREAM ) {
        readBinaryValues();
      }
  }

  /**
   * This and the methods below reject every text operation because this class keeps no text type,
   * locale mapping or original locale.
   */
  public void setTextType(String textType) {
    throw new java.lang.IllegalStateException("Cannot set text type for attribute of type " + getAttributeValueType().toString());
  }

  public String getTextType() {
    throw new java.lang.IllegalStateException("Cannot get text type for attribute of type " + getAttributeValueType().toString());
  }

  public String get(Locale locale) {
    throw new java.lang.IllegalStateException("Attribute value type is not of type PcdAttributeValueType.TEXT: " + this);
  }

  public String set(Locale aLocale, String attrVal) {
    throw new java.lang.IllegalStateException("Cannot set text at attribute of attribute value type " + getAttributeValueType().getName() + ": " + this);
  }

  public java.util.Locale getOriginalLocale() {
    throw new java.lang.IllegalStateException("Cannot get original locale for attribute of type " + getAttributeValueType().toString());
  }
}
