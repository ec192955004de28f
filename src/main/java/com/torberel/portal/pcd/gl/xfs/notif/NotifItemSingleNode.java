/*
 * Marks a notification item as concerning a single node; it adds nothing to NotifItem, and
 * NotifItems condensing tells items apart by this class, keeping one per name and class.
 */
package com.torberel.portal.pcd.gl.xfs.notif;

import com.torberel.portal.pcd.gl.xfs.IXfs;
import com.torberel.portal.pcd.pl.PcdName;

public class NotifItemSingleNode extends NotifItem {

  public NotifItemSingleNode(String unitObjectClass, PcdName unitInternalName, XfsOperation op,
                   String objectClass, Object additionalInfo, String userName, String userId, IXfs.InitiatingMethod initiatingMethod) {
    super(unitObjectClass, unitInternalName, op, objectClass, additionalInfo, userName, userId, initiatingMethod);
  }
  
  
}
