package com.torberel.portal.pcd.gl.xfs.notif;

import com.torberel.portal.pcd.pl.PcdName;

/**
 *
 * <p>Class to combine parent UnitName and treeId to use it as a key.</p>
 */
public class NotifKey {
   private int treeId;
   private PcdName unitName;

  /**
   * <p>Create an NotifKey instance.
   * @param treeId the treeId
   * @param unitName the unit name
   */
  public NotifKey(int treeId, PcdName unitName) {
    this.treeId = treeId;
    this.unitName = unitName;
  }

  /**
   * <p>Compares this NotifKey with another one</p>
   * @param obj the object to compare with
   * @return true if both are equal
   */
  public boolean equals (Object obj){
    if (obj instanceof NotifKey ){
      NotifKey other = (NotifKey) obj;
      // Both sides must have a non-null unitName; a null name fails here and in hashCode.
      return treeId == other.treeId &&  unitName.equals(other.unitName);
    }
    return false;
  }

  /**
   * <p>Creates a hash for this instance.
   * @return a hash code
   */
  public int hashCode(){
    // The tree id and name are joined as text, so tree 1 with name "2a" and tree 12 with name "a"
    // share a hash; equals still keeps them apart.
    return (treeId + unitName.toString()).hashCode();
  }

  /**
   * Converts the NotifKey to a string
   * @return a readable String
   */
  public String toString(){
    return treeId + unitName.toString();
  }

  /**
   * Returns the unitName
   * @return the unitName
   */
  public PcdName getUnitName() {
    return unitName;
  }

  /**
   * Retuns the treeId
   * @return the treeid
   */
  public int getTreeId() {
    return treeId;
  }
}
