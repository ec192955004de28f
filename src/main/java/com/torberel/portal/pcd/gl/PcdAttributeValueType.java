/*
 * A fixed set of ten value types, each pairing a stored int from 0 to 9 with a name. The lookups
 * map an int, a Java value object or a name to one of these constants. Since the constructor is
 * private, no other instances exist and the constants can be compared by identity.
 */
package com.torberel.portal.pcd.gl;

import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

/**
 * The value types of PCD attributes. The int value is what the persistence layer stores.
 */
public final class PcdAttributeValueType {

  public static final PcdAttributeValueType BOOLEAN = new PcdAttributeValueType(0, "BOOLEAN");

  public static final PcdAttributeValueType BYTE = new PcdAttributeValueType(1, "BYTE");

  public static final PcdAttributeValueType INTEGER = new PcdAttributeValueType(2, "INTEGER");

  public static final PcdAttributeValueType DOUBLE = new PcdAttributeValueType(3, "DOUBLE");

  public static final PcdAttributeValueType STRING = new PcdAttributeValueType(4, "STRING");

  public static final PcdAttributeValueType LONG = new PcdAttributeValueType(5, "LONG");

  public static final PcdAttributeValueType TEXT = new PcdAttributeValueType(6, "TEXT");

  public static final PcdAttributeValueType BINARY_STREAM = new PcdAttributeValueType(7, "BINARY_STREAM");

  public static final PcdAttributeValueType DATE = new PcdAttributeValueType(8, "DATE");

  public static final PcdAttributeValueType LOCALE = new PcdAttributeValueType(9, "LOCALE");

  /**
   * The order must match the int values, since getType(int) indexes this array directly: index 6
   * holds TEXT.
   */
  private static final PcdAttributeValueType[] TYPES = { BOOLEAN, BYTE, INTEGER, DOUBLE, STRING, LONG, TEXT, BINARY_STREAM, DATE, LOCALE };

  private final int value;

  private final String name;

  private PcdAttributeValueType(int value, String name) {
    this.value = value;
    this.name = name;
  }

  public int getValue() {
    return value;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }

  /**
   * Returns the type stored under the given int value.
   */
  public static PcdAttributeValueType getType(int value) {
    // For example, 6 returns TEXT, while -1 or 10 throw IllegalArgumentException.
    if (value < 0 || value >= TYPES.length) {
      throw new IllegalArgumentException("Unknown attribute value type: " + value);
    }
    return TYPES[value];
  }

  /**
   * Returns the type of the given value object.
   */
  public static PcdAttributeValueType getType(Object value) {
    // The checks run in this order and the first match wins. Short, Float, Character and other
    // types, and null, fall through to the exception, whose message names null or the class.
    if (value instanceof String) {
      return STRING;
    } else if (value instanceof Integer) {
      return INTEGER;
    } else if (value instanceof Boolean) {
      return BOOLEAN;
    } else if (value instanceof Long) {
      return LONG;
    } else if (value instanceof Double) {
      return DOUBLE;
    } else if (value instanceof Date) {
      return DATE;
    } else if (value instanceof Byte) {
      return BYTE;
    } else if (value instanceof Locale) {
      return LOCALE;
    } else if (value instanceof ILocaleTextPair) {
      return TEXT;
    } else if (value instanceof byte[] || value instanceof InputStream) {
      return BINARY_STREAM;
    }
    throw new IllegalArgumentException("No attribute value type for " + (value == null ? "null" : value.getClass().getName()));
  }

  /**
   * Returns the type of the given name, case ignored.
   */
  public static PcdAttributeValueType getTypeByName(String name) {
    for (int i = 0; i < TYPES.length; i++) {
      // The name is trimmed before comparing, so " text " gives TEXT. A null name matches nothing,
      // since equalsIgnoreCase(null) is false, and so throws.
      if (TYPES[i].name.equalsIgnoreCase(name == null ? null : name.trim())) {
        return TYPES[i];
      }
    }
    throw new IllegalArgumentException("Unknown attribute value type: " + name);
  }
}
