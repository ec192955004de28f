/*
 * Runs after a transaction completes, and only for a committed status does it walk the handle's
 * notification registry. It passes each notification item under a tree-1 key to
 * AdminTraceability.traceEvent along with that key's unit name.
 * AdminTraceabilityConfiguration.setActive registers this class with the TransactionHandleFactory,
 * or unregisters it, as tracing is switched on or off.
 */
package com.torberel.portal.pcd.gl.admin;

import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.gl.xfs.notif.NotifKey;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.AbstractTransactionListener;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AdminTraceabilityTransactionListener extends AbstractTransactionListener {

    @Override
    public void afterCompletion(TransactionHandle transactionHandle, int status) {
        // status 3: transaction committed
        if (3 == status) {
            // Any exception is caught and written to the trace obtained from PlFactory, so it does
            // not leave afterCompletion. Because the catch sits outside both loops, every item
            // after a failing one is skipped.
            try {
                Map<NotifKey, NotifItems> notificationRegistry = transactionHandle.getNotificationRegistry();
                Set<NotifKey> keySet = notificationRegistry.keySet();
                for (Iterator<NotifKey> iter = keySet.iterator(); iter.hasNext();) {
                    NotifKey currKey = iter.next();
                    // only changes in tree 1 are traced
                    if (currKey.getTreeId() == 1) {
                        PcdName unitName = currKey.getUnitName();
                        NotifItems items = notificationRegistry.get(currKey);
                        for (NotifItem notifItem : items.getEntries()) {
                            AdminTraceability.traceEvent(notifItem, unitName);
                        }
                    }
                }
            } catch (Exception e) {
            	//write a trace message
                PlFactory.getInstance().getTrace().message(3, PlFactory.getInstance().getTraceLocationWrite(),
                        "[TransactionHandle.afterCompletion] AdminTraceability.traceEvent has failed", e); //$NON-NLS-1$
            }
        }
    }
}
