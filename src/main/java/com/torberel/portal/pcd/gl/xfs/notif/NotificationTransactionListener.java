/*
 * After a committed transaction, each object the transaction cached is pushed into the shared
 * XfsFactory cache or removed from it, and the object each cache call returns is recorded per
 * NotifKey. That map and the transaction's notification registry are then read, in this order, by
 * the local observer pass, the filtered notification engine, ACL cleanup, the global notification
 * engine and personalization events. The local pass needs the map filled by the cache loop first.
 */
package com.torberel.portal.pcd.gl.xfs.notif;

import com.torberel.portal.pcd.gl.AclHandle;
import com.torberel.portal.pcd.gl.PcdPersObject;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xfs.notif.filtered.XfsFilteredNotificationEngine;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.AbstractTransactionListener;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.transaction.Status;

public class NotificationTransactionListener extends AbstractTransactionListener {
  public NotificationTransactionListener() {
  }

  /**
   * Only STATUS_COMMITTED triggers work; any other status leaves the caches untouched, and a
   * NamingException is traced as severe instead of being thrown out of the completion callback.
   */
  public void afterCompletion(TransactionHandle transactionHandle, int status) {
    if (status == Status.STATUS_COMMITTED) {
      try {
        updateCacheAndNotify(transactionHandle);
      } catch (NamingException e) {
        PlFactory.getInstance().getTrace().severe(PlFactory.getInstance()
                                                  .getTraceLocationWrite(), "Unexpected exception when updating PCD cache.", e);
      }
    }
  }

  private void updateCacheAndNotify(TransactionHandle transactionHandle) throws NamingException {
    // Holds, per unit key, what the cache update returned; sendLocalNotifications uses the type of
    // that value to choose how observers are informed.
    Map<NotifKey,Object> oldObjects = new HashMap<NotifKey,Object>();
    // treeId is the index of the cache in the transaction's cache list, so it has to advance once
    // per cache, null ones included.
    int treeId = 0;
    Iterator<TransactionHandleCache> cacheIterator = transactionHandle.getCaches().iterator();
    Map<NotifKey, NotifItems> notificationRegistry = transactionHandle.getNotificationRegistry();
    while (cacheIterator.hasNext()) {
      TransactionHandleCache nextCache = cacheIterator.next();
      if (nextCache != null) {
        Iterator<PcdName> parents = nextCache.getAllParents().iterator();

        while (parents.hasNext()) {
          PcdName nextParent = parents.next();
          Iterator<String> children = nextCache.getChildren(nextParent).iterator();
          while (children.hasNext()) {
            Object objectToNotify = null;
            String nextChild = children.next();
            // The key pairs the tree id with the child's name under nextParent; it is used both
            // for registry lookups and as the key in oldObjects.
            NotifKey notifKey = new NotifKey(treeId, nextParent.pclone().padd(nextChild));
            // There is an entry inside the cache -> replace the cache entry
            Object cachedObject = transactionHandle.getFromCache(treeId, nextParent, nextChild);
            if (cachedObject instanceof XfsObject) {
              XfsObject cachedXfsObject = (XfsObject) cachedObject;

              // For a unit root, the delta-link virtual trees are reset from the registry entries
              // before the shared cache entry is replaced; the replacement call's result is kept
              // for notification.
              if (cachedXfsObject.isRootOfUnit()) {
                nullifyVirtualTreeOfChangedDeltaLinks(transactionHandle, notificationRegistry, notifKey, cachedXfsObject);

                objectToNotify = XfsFactory.getInstance().replaceXfsObjectInCache(treeId, nextParent, nextChild, cachedXfsObject);
              } else {
                // A non-root object is only removed with an UPDATE event and notified directly;
                // objectToNotify stays null, so nothing is recorded for this key.
                XfsFactory.getInstance().removeAndNotifyCache(treeId, nextParent, nextChild, ObservableEvent.UPDATE.toString());
                cachedXfsObject.notify("");
              }
            } else {

              // No entry inside the cache -> remove the cache entry
			  objectToNotify = XfsFactory.getInstance().removeXfsObjectFromCache(treeId, nextParent, nextChild);
			  // When nothing was removed, a marker string is stored so the key still shows up in
			  // oldObjects; being no XfsObject, it sends sendLocalNotifications down the
			  // deletion-item path. A removed object instead informs its basic observers with this
			  // key's registry entry, which may be null.
			  if (objectToNotify == null) {
				  objectToNotify = "com.sap.portal.pcd.gl.DeletedInTransaction";
			  } else {
				  ((XfsObject) objectToNotify).informBasicObservers(null, notificationRegistry.get(notifKey));
				}
              
            }
            // Null only in the non-root update case above.
            if (objectToNotify != null) {
              oldObjects.put(notifKey, objectToNotify);
            }
          }

        }
      }
      // Advanced after every cache, e.g. the third cache gets treeId 2 even when the second was
      // null.
      treeId++;
    }
    // notify local observers of oldObjectsToNotify
    sendLocalNotifications(transactionHandle, oldObjects);
    // The filtered engine receives the same registry and oldObjects, after local observers have
    // been updated.
    XfsFilteredNotificationEngine.getInstance().sendNotifications(transactionHandle, notificationRegistry, oldObjects);
    // Clean up the AclHandles scheduled for removal
    if (transactionHandle.getAclsToRemove() != null) {
      // Every scheduled AclHandle is destroyed with the service user object.
      Object serviceUser = Pcd.getInstance().getServiceUser();
      for (AclHandle curAclHandle : transactionHandle.getAclsToRemove()) {
        curAclHandle.destroy(serviceUser);
      }
    }

    // register the collected notifications in the notification engine
    XfsNotificationEngine.getInstance().registerAll(notificationRegistry);
    // publish these notifications
    XfsNotificationEngine.getInstance().publishChanges();

    // Personalization events come last, one per added PcdPersObject, built from its namespace name
    // and owner principal.
    if (transactionHandle.getPersonalizationAdded() != null) {
      for (Iterator persIt = transactionHandle.getPersonalizationAdded().iterator(); persIt.hasNext();) {
        PcdPersObject persObject = (PcdPersObject) persIt.next();
        PcdPersObjectFactory.getInstance().createNotification(persObject.getNameInNamespace(), persObject.getOwnerPrincipal(), 
        													  PcdPersObjectFactory.EVENT_PERSONALIZATION_ADDED.toString());
      }
    }
  }

  /**
   * Causes to rebuild Deltalink information for this vtree later taking new delta links into account.
   */
  private void nullifyVirtualTreeOfChangedDeltaLinks(TransactionHandle transactionHandle,
                                                     Map<NotifKey, NotifItems> notificationRegistry, NotifKey notifKey,
                                                     XfsObject cachedXfsObject) {
    // Without this configuration flag no virtual tree is reset.
    if (!GlConfiguration.getInstance().isMaintainNonUnitTechnicalAttributes()) {
        return;
    }
    // Any exception is traced at level 2 and swallowed, so the caller still replaces the cache
    // entry.
    try {
      NotifItems notifItems = notificationRegistry.get(notifKey);
      if (notifItems != null) {
        Set notifItemEntries = notifItems.getEntries();
        Iterator notifItemEntriesItr = notifItemEntries.iterator();
        while (notifItemEntriesItr.hasNext()) {
          NotifItem curNotifItem = (NotifItem) notifItemEntriesItr.next();
          // If the cached object is not an XfsContext, the cast fails and is caught below.
          XfsContext cachedXfsContext = (XfsContext) cachedXfsObject;
          XfsOperation opr = curNotifItem.getOp();
          // UNDANGLE_DELTALINK items are skipped here; sendLocalNotifications handles them through
          // reInitializeDeltaLinks.
          if (!XfsOperation.UNDANGLE_DELTALINK.equals(opr)) {
            if (curNotifItem.getUnitInternalName() != null) {
              cachedXfsContext.nullifyAllVtrees(null, curNotifItem.getUnitInternalName().pclone());
            }
          }
        }
      }
    } catch (Exception e) {
      PlFactory.getInstance().getTrace().message(2, PlFactory.getInstance().getTraceLocationWrite(),
              "Unexpected exception when updating PCD cache - failed to nullify virtual tree of changed Delta links", e);
    }
  }

  /**
   * Walks every registry key and picks one of three paths, keyed on what oldObjects holds for it.
   */
  private void sendLocalNotifications(TransactionHandle transactionHandle, Map<NotifKey,Object> oldObjectsToNotify) throws NamingException {
    Map<NotifKey,NotifItems> notificationRegistry = transactionHandle.getNotificationRegistry();
    Iterator<NotifKey> notificationIterator = notificationRegistry.keySet().iterator();
    while (notificationIterator.hasNext()) {
      NotifKey notifKey = notificationIterator.next();
      NotifItems notifItems = notificationRegistry.get(notifKey);

      Object oldObject = oldObjectsToNotify.get(notifKey);
      // A unit root returned by the cache update gets a condensed clone, keeping one item per unit
      // internal name and item class.
      if (oldObject instanceof XfsObject) {
        XfsObject unitRoot = (XfsObject) oldObject;
        unitRoot.updateDependingObjects(null, notifItems.condensedClone());
      } else {
        // Marker strings and missing entries land here; a recorded deletion item supplies the
        // object to update, with the full uncondensed items.
        NotifItem delItem = notifItems.getUnitDeletionItem();
        if (delItem != null) {
          Object obj = delItem.getAdditionalInfo();
          if ((obj != null) && (obj instanceof XfsObject)) {
            ((XfsObject) obj).updateDependingObjects(null, notifItems);
          }
        } else {
          // Without a deletion item, each UNDANGLE_DELTALINK entry reloads the unit root from the
          // shared cache and triggers its own update, so two such entries update the root twice.
          Iterator<NotifItem> itr = notifItems.getEntries().iterator();
          while (itr.hasNext()) {
            NotifItem notifItem = itr.next();
            if (notifItem.getOp() == XfsOperation.UNDANGLE_DELTALINK) {
              // The key's unit name is split into parent and atomic name to find the cached unit
              // root.
              XfsObject unitRoot = XfsFactory.getInstance().getXfsObjectFromCache(notifKey.getTreeId(),
                      notifKey.getUnitName().getParentName(),
                      notifKey.getUnitName().getAtomicName());
              if (unitRoot != null) {
                ((XfsContext) unitRoot).reInitializeDeltaLinks(null, notifItem.getUnitInternalName().pclone());
                unitRoot.updateDependingObjects(null, notifItems.condensedClone());
              }
            }
          }
        }
      }
    }
  }

}
