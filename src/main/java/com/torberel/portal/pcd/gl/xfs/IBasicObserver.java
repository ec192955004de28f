/*
 * Callback contract: observe receives the transaction handle and the notification items to react
 * to.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

public interface IBasicObserver {
  
  public void observe (TransactionHandle transHandle, NotifItems notifItems);
  
}
