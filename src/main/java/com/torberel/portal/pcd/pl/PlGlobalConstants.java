/*
 * Holds shared integer limits and codes: maximum lengths for atomic names, attribute strings, text
 * types, languages and countries, plus scope selectors and delta link type codes.
 */
package com.torberel.portal.pcd.pl;

/**  class for administration of generic constants
 *
 */


public final class PlGlobalConstants
{
  //////////////////////////////////////////////////////
  // constants
  //////////////////////////////////////////////////////

  public static final int MAX_LENGTH_ATOMIC_NAME   = 105;
  public static final int SHORT_LENGTH_ATTRIBUTE_NAME = 105; // same as the maximum length of atomic names
  public static final int MAX_LENGTH_ATTRIBUTE_SHORTSTR   = 1000;
  public static final int MAX_LENGTH_UNIT_ATTRIBUTE_SHORTSTR = 255;
  public static final int MAX_LENGTH_OBJECT_TYPE_SPECIFIC_SHORTSTR   = 50;
  public static final int MAX_LENGTH_ATTRIBUTE_OBJECTS_BIN = 100;
  public static final int MAX_LENGTH_TEXT_TYPE = 16;
  public static final int MAX_LENGTH_LANGUAGE = 20;
  public static final int MAX_LENGTH_COUNTRY = 20;
  
  public static final int SCOPE_ALL = 0;
  public static final int SCOPE_UNITS = 1;
  public static final int SCOPE_NO_UNITS = 2;

  /**
   * Equals the number of delta link type codes below, which run from 0 to 2, so any of those codes
   * can index an array of this size.
   */
  public static final int MAX_DELTA_LINK_TYPES    = 3; 
  public static final int DELTA_LINK_TYPE_REPLACE = 0;
  public static final int DELTA_LINK_TYPE_ADD     = 1;
  public static final int DELTA_LINK_TYPE_REMOVE  = 2;
}
