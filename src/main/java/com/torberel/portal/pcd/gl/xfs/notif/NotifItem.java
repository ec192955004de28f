package com.torberel.portal.pcd.gl.xfs.notif;

import com.torberel.portal.pcd.gl.util.StringUtils;
import com.torberel.portal.pcd.gl.xfs.IXfs;
import com.torberel.portal.pcd.pl.PcdName;

/**
 * <p>Description: A NotifItem is a small item inside a @see NotifItems instance.</p>
 * <p/>
 * <p>This item contains the following information:</p>
 * <ul>
 * <li>unitInternalName: the relative position to the root of the unit,
 * the root has an empty internal name (relative to the unit)</li>
 * <li>Operation: the operation executed on this unit (@see XfsOperation)</li>
 * <li>objectClass: the type of the current Xfs object (@see XfsObject)</li>
 * <li>additionalInfo: optional information (@see XfsOperation)</li>
 * </ul>
 * <p/>
 * <p>Note: Keep an eye on NotifItems if the notification protocol is modified!</p>
 */
public abstract class NotifItem implements Cloneable {

  private PcdName unitInternalName;
  private XfsOperation op;
  private String objectClass;
  private int hashCode = -1;
  /**
   * This field has object replacement semantics wrt cloning, thus must not get modified in place
   */
  private Object additionalInfo;

  /**
   * <p>The ObjectClass of the unit, where the current object resides
   */
  private String unitObjectClass;

  /**
   * <p>The user principal, who executed the action that caused this event
   */
  private String userName;
  
  /**
   * <p>The user ID, who executed the action that caused this event
   */  
  private String userId;
  
  /**
   * <p>The method used for modifying possibly affecting the current unit
   */
  private IXfs.InitiatingMethod initiatingMethod;
  

  /**
   * <p>Creates a notification item.
   * @param unitObjectClass - ObjectClass of the unit, where the current object resides
   * @param unitInternalName - the internal name of the changed XfsObject
   * @param op - type of the change
   * @param objectClass - the ObjectClass of the changed XfsObject  
   * @param additionalInfo - optional addtl. info
   * @param userName - principal of the user, who executed the action that caused this event 
   * @param userId - user ID of the user, who executed the action that caused this event 
   * @param initiatingMethod - method used for modifying possibly affecting the current unit
   */    
  public NotifItem(String unitObjectClass, PcdName unitInternalName, XfsOperation op,
                   String objectClass, Object additionalInfo, String userName, String userId, IXfs.InitiatingMethod initiatingMethod) {
    // A null name is replaced by an empty read-only name, so after construction the name is never
    // null and the root of the unit is the empty name.
    if (unitInternalName != null) {
      // The stored name is read-only, which is why getters hand it out without copying and clone
      // must use pclone to get an independent copy.
      this.unitInternalName = unitInternalName.setReadOnly();
    } else {
      this.unitInternalName = new PcdName().setReadOnly();
    }
    this.op = op;
    this.objectClass = objectClass;
    this.additionalInfo = additionalInfo;
    this.unitObjectClass = unitObjectClass;
    this.userName = userName;
    this.userId = userId;
    this.initiatingMethod = initiatingMethod;
  }

  /**
   * <p>Two NotifItems are equal, if and only if unitInternalName, op and additionalInfo
   * are equal.
   * @param obj - other object
   * @return <code>true</code> if tehy are considered equal, <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    if (obj instanceof NotifItem) {
      NotifItem other = (NotifItem) obj;

      // Equality ignores objectClass, the item subclass, the user fields and the initiating
      // method, so a single-node item and a subtree item with the same name, op and additionalInfo
      // are equal and collapse in a set.
      return op == other.op &&
          ((unitInternalName == null && other.unitInternalName == null) ||
          (unitInternalName != null && unitInternalName.equals(other.unitInternalName))) &&
          ((additionalInfo == null && other.additionalInfo == null) ||
          (additionalInfo != null && additionalInfo.equals(other.additionalInfo)));
    }

    return false;
  }

  /**
   * <p>We need the hashcode of the string form of the contained unitInternalName
   * @return - contained hashcode
   */
  public int hashCode() {
    // The value -1 marks "not computed"; a name whose string hash really is -1 is just recomputed
    // on every call, which stays correct.
    if (hashCode == -1) {
      // hash code for NotifItems with Name = NULL is 0
      hashCode = unitInternalName != null ? unitInternalName.toString().hashCode() : 0;
    }

    return hashCode;
  }

  /**
   * <p>Mustn't be cloned because it's as read -only as PcdName
   * @return - immutable
   */
  public XfsOperation getOp() {
    return op;
  }

  /**
   * <p>Mustn't be cloned because it's as read -only as PcdName
   * @return - immutable PcdName
   */
  public PcdName getUnitInternalName() {
    return unitInternalName;
  }

  /**
   * <p>Sets the unit internal name and resets the cached hash code
   * @param unitInternalName - newly set internal name
   */
  public NotifItem setUnitInternalName(PcdName unitInternalName) {
    // Resetting the cache matters because the hash depends on the name; without it an item in a
    // hash set would be filed under the old name's hash.
    this.unitInternalName = unitInternalName;
    hashCode = -1;

    return this;
  }

  /**
   * <p>Overrides clone to enable value replacement semantics
   * @return - cloned NotifItem
   */
  public Object clone() {
    try {
      // super.clone copies every field, and only the name is replaced by a copy; additionalInfo is
      // shared, which is why it must be replaced rather than modified in place.
      return ((NotifItem) super.clone()).setUnitInternalName(unitInternalName.pclone());
    } catch (Exception e) {
      // Any failure, including a null name, is rethrown unchecked, so callers of clone never see a
      // checked exception.
      throw new RuntimeException("[NotifItem.clone] Unexpected exception occured: \"" + e.getMessage() +
                                 "\". Please report this to SAP!");
    }
  }

  /**
   * <p>class name of the changed object
   * @return - name of the class of the changed object
   */
  public String getObjectClass() {
    return objectClass;
  }

  /**
   * <p>the additional object passed when creating this notification item
   * @return - additional object
   */
  public Object getAdditionalInfo() {
    return additionalInfo;
  }

  /**
   * <p>returns the ObjectClass of the unit, in which the current object resides
   * @return - unit ObjectClass
   */
  public String getUnitObjectClass() {
    return unitObjectClass;
  }

  /**
   * <p>returns the principal string of the user, who executed the action that caused this event
   * @return - principal
   */
  public String getUserName() {
    return userName;
  }
  
  /**
   * <p>returns the user ID of the user, who executed the action that caused this event
   * @return - user ID
   */
  public String getUserId() {
    return userId;
  }

  /**
   * <p>returns the method used for modifying possibly affecting the current unit
   * @return - method used for modifying possibly affecting the current unit
   */  
  public IXfs.InitiatingMethod getInitiatingMethod() {
    return initiatingMethod;
  }
  
  /**
   * <p>Returns the notification item as a human readable String.
   * @return Human readbale String of this object
   */
  public String toString() {
    // The trailing empty strings only pad the argument list of concat; user fields and the unit
    // object class are not printed.
    return StringUtils.concat(unitInternalName, "|", objectClass, "|", op, "|", additionalInfo, "", "", "");
  }
}
