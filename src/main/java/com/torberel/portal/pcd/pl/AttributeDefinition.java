/*
 * Carries one attribute definition row read from or written to the attribute definitions table:
 * name, number, value type, maximum length and three constraint flags. Values are set once in the
 * constructor and there are no setters.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;

/**
 * This class stores all attribute values of an attribute definition
 * that are kept in the attribute definitions database table.
 * 
 * @see AttributeDefinitionsTable
 */
final class AttributeDefinition
{
  /**
   * Prefix for the data column name built by getColName.
   */
  private static final String COLUMN_PREFIX = "ATTR";

  private String attrName;
  private int attrNum;
  private PcdAttributeValueType type;
  private int maxLength;
  private boolean nullable;
  private boolean hasUniqueConstraint;
  private boolean hasIndex;

  public AttributeDefinition(
      String attrName,
      int attrNum,
      PcdAttributeValueType type,
      int maxLength,
      boolean nullable,
      boolean hasUniqueConstraint,
      boolean hasIndex)
  {
    this.attrName = attrName;
    this.attrNum = attrNum;
    this.type = type;
    this.maxLength = maxLength;
    this.nullable = nullable;
    this.hasUniqueConstraint = hasUniqueConstraint;
    this.hasIndex = hasIndex;
  }

  public String getAttrName() {
    return attrName;
  }

  public int getAttrNum() {
    return attrNum;
  }

  public String getColName() {
    // Column name is derived from the attribute number, e.g. attrNum 7 gives "ATTR7".
    return COLUMN_PREFIX + getAttrNum();
  }

  public PcdAttributeValueType getType() {
    return type;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public boolean isNullable() {
    return nullable;
  }

  public boolean hasUniqueConstraint() {
    return hasUniqueConstraint;
  }

  public boolean hasIndex() {
    return hasIndex;
  }
}
