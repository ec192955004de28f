/*
 * Pairs an attribute's old name and binary name number with its new name and new name number. The
 * new name is given at construction or left null. The new name number is set only through
 * setNewAttrNameNum and stays null until then.
 */
package com.torberel.portal.pcd.pl.migration.utils;

public class UnitAttributeConversion {

  private String oldAttrName;

  private byte[] oldAttrNameNum;

  private String newAttrName = null;

  private byte[] newAttrNameNum;

  public UnitAttributeConversion(String oldAttrName, byte[] oldAttrNameNum) {
    super();
    this.oldAttrName = oldAttrName;
    this.oldAttrNameNum = oldAttrNameNum;
  }

  public UnitAttributeConversion(String oldAttrName, byte[] oldAttrNameNum, String newAttrName) {
    super();
    this.oldAttrName = oldAttrName;
    this.oldAttrNameNum = oldAttrNameNum;
    this.newAttrName = newAttrName;
  }

  public String getNewAttrName() {
    return newAttrName;
  }

  public byte[] getNewAttrNameNum() {
    return newAttrNameNum;
  }

  public String getOldAttrName() {
    return oldAttrName;
  }

  public byte[] getOldAttrNameNum() {
    return oldAttrNameNum;
  }

  public void setNewAttrNameNum(byte[] newAttrNameNum) {
    this.newAttrNameNum = newAttrNameNum;
  }
}
