/*
 * Marks a notification item as concerning a whole subtree; only its class matters, and the
 * condensing comparator in NotifItems sorts it after a single-node item with the same name.
 */
package com.torberel.portal.pcd.gl.xfs.notif;

import com.torberel.portal.pcd.gl.xfs.IXfs;
import com.torberel.portal.pcd.pl.PcdName;

public class NotifItemSubtree extends NotifItem {

  public NotifItemSubtree(String unitObjectClass, PcdName unitInternalName, XfsOperation op,
                   String objectClass, Object additionalInfo, String userName, String userId, IXfs.InitiatingMethod initiatingMethod) {
    super(unitObjectClass, unitInternalName, op, objectClass, additionalInfo, userName, userId, initiatingMethod);
  }
}
