package com.torberel.portal.pcd.pl.transaction;

import com.torberel.portal.pcd.gl.AclHandle;
import com.torberel.portal.pcd.gl.PcdObjectInvalidatedException;
import com.torberel.portal.pcd.gl.PcdPersObject;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.IXfs;
import com.torberel.portal.pcd.gl.xfs.IllegalAccessIntoUnitException;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsDeltaLink;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.gl.xfs.notif.NotifKey;
import com.torberel.portal.pcd.gl.xfs.notif.XfsNotificationEngine;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.PlUtilities;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.transaction.Synchronization;

/**
 * Per-transaction state registered as a JTA Synchronization: a name-keyed object cache per tree
 * id, pending persistence modifications, notifications, ACLs to remove and personalization
 * objects. None of the collections are synchronized, so one handle is meant for one thread at a
 * time.
 */
public class TransactionHandle implements Synchronization {

    /** Marker stored in the transaction cache for objects deleted within the transaction. */
    public static final String DELETED_IN_TRANSACTION = "com.sap.portal.pcd.gl.DeletedInTransaction";

    /**
     * Indexed by tree id; slots may be null because the list is padded up to the highest tree id
     * seen.
     */
    private ArrayList<TransactionHandleCache> caches = new ArrayList<TransactionHandleCache>();
    /**
     * Created lazily, so the getter returns null until the first add.
     */
    private Set<PcdPersObject> personalizationAdded = null; // Set of PcdPersObject
	/**
	 * Created lazily, so getAclsToRemove returns null until addAclToDelete is called.
	 */
	private Set<AclHandle> aclsToRemove = null; // Set of AclHandle
	private Map<NotifKey, NotifItems> notificationRegistry = new Hashtable<NotifKey, NotifItems>();
    private Object user; // Who initiated the transaction: a user name (String) or a principal object
    private Connection conn = null;

    public TransactionHandle() {
        additionalParams = new HashMap<String, Object>();
    }

    public TransactionHandle(Map<String, Object> additionalParams_p) {
        additionalParams = additionalParams_p;
    }


    
    
    //---- listener

    private List<ITransactionListener> listeners = new ArrayList<ITransactionListener>();

    public void addListener(ITransactionListener listener_p) {
        listeners.add(listener_p);
    }

    /**
     * Every listener runs even if an earlier one throws; only the first RuntimeException is
     * rethrown, after clear(), so later failures are lost.
     */
    public void afterCompletion(int status_p) {
        Collections.sort(listeners, TransactionHandleFactory.getInstance().getListenersComparatorAfterCompletion());

        RuntimeException exception = null;
        for (ITransactionListener listener : listeners) {
            try {
                listener.afterCompletion(this, status_p);
            } catch (RuntimeException e) {
                if (exception == null) {
                    exception = e;
                }
            }
        }

        // Must come after the listener loop, because listeners still read the caches and
        // registries during afterCompletion.
        clear(); // visible during afterCompletion

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Listeners run in beforeCompletion order; the first exception stops the remaining listeners,
     * clears the handle and is rethrown wrapped in PcdRuntimeException.
     */
    public void beforeCompletion() {
        try {
            Collections.sort(listeners, TransactionHandleFactory.getInstance().getListenersComparatorBeforeCompletion());

            for (ITransactionListener listener : listeners) {
                listener.beforeCompletion(this);
            }
        } catch (Exception ex) {
            clear(); // cache must not be visible outside transaction

            PlFactory factory = PlFactory.getInstance();
            factory.getTrace().severe(factory.getTraceLocationWrite(), "Unexpected Exception when writing to database", ex);
            throw new PcdRuntimeException("BeforeCompletion", ex);
        }
    }

	/**
	 * @return the registered notifications per unit
	 */
	public Map<NotifKey, NotifItems> getNotificationRegistry() {
		return this.notificationRegistry;
	}

    /**
     * May return null when no ACL was ever added.
     */
    public Iterable<AclHandle> getAclsToRemove() {
        return aclsToRemove;
    }

    /**
     * May return null when no personalization object was ever added.
     */
    public Iterable<PcdPersObject> getPersonalizationAdded() {
        return personalizationAdded;
    }

    public Iterable<TransactionHandleCache> getCaches() {
        return caches;
    }


    public void closeConnection() {
        PlUtilities.getInstance().closeConnection(conn);
    }

    /**
     * A tree id beyond the list, or a null padding slot, counts as empty.
     */
    public boolean isEmpty(int treeId_p) {
        if (treeId_p >= caches.size()) {
            return true;
        }

        TransactionHandleCache cache = caches.get(treeId_p);
        if (cache != null) {
            return cache.isEmpty();
        }

        return true;
    }

    public boolean isEmpty() {
        for (int i = 0; i < caches.size(); i++) {
            if (!isEmpty(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param treeId_p
     * @param actParent_p
     * @param atomicName_p
     * @return The XfsObject corresponding to the parameters or {@code DELETED_IN_TRANSACTION} when the corresponding object was marked as deleted. Returns {@code null} when there is no such
     *         object in the transaction cache.
     */
    public Object getFromCache(int treeId_p, PcdName actParent_p, String atomicName_p) {
        PcdName parent = actParent_p;
        if (parent == null) {
            parent = new PcdName("%xfsRoot%", false);
        }

        if (treeId_p >= caches.size()) {
            return null;
        }

        Object _xfsCache = caches.get(treeId_p);
        if (_xfsCache == null) {
            return null;
        }

        TransactionHandleCache cache = (TransactionHandleCache) _xfsCache;
        Object result = cache.get(parent, atomicName_p);

        if (result != null)
            Pcd.getInstance().getTrace().message(4, Pcd.getInstance().getTransactionLocation(), "[TransactionHandleCache] ", parent, "/", atomicName_p, " found.");

        return result;
    }

    /**
     * The object is cached before listeners are told, while setDeletedInCache tells listeners
     * first and caches afterwards.
     */
    public void putIntoCache(XfsObject object_p) {
        putIntoCacheInternal(object_p, false);
        for (ITransactionListener listener : listeners) {
            listener.addingObjectToTransaction(this, object_p, false);
        }
    }

    /**
     * Same as putIntoCache(XfsObject), but here object_p has to be marked as deleted.
     * 
     * @param object_p
     *            An object that is not visible anymore within the transaction.
     */
    public void setDeletedInCache(XfsObject object_p) {
        for (ITransactionListener listener : listeners) {
            listener.addingObjectToTransaction(this, object_p, true);
        }
        putIntoCacheInternal(object_p, true);
    }

    /**
     * Stores the object, or the DELETED_IN_TRANSACTION marker, under parent name and atomic name
     * in the cache for its tree id. If the root name cannot be built, the parent stays null and
     * the entry goes under a null key.
     */
    private void putIntoCacheInternal(XfsObject object_p, boolean isDeleted_p) {
        // only objects outside of units are cached by name
        if (object_p.isInnerPartOfUnit()) {
            throw new IllegalStateException("Not allowed to put this into the cache");
        }

        PcdName parent = object_p.getName().getParentName();
        if (parent == null) {
            try {
                parent = new PcdName("%xfsRoot%");
            } catch (InvalidNameException e) {
                Pcd.getInstance().getTrace().message(1, Pcd.getInstance().getTransactionLocation(), "[TransactionHandleCache] unexpected parent name:" + parent, e);
            }
        }

        int treeId = object_p.getTreeId();

        // enlarge if necessary
        if (treeId >= caches.size()) {
            int newSize = treeId + 1;
            caches.ensureCapacity(newSize);
            while (caches.size() < newSize) {
                caches.add(null);
            }
        }

        TransactionHandleCache cacheObj = caches.get(treeId);
        if (cacheObj == null) {
            cacheObj = new TransactionHandleCache();
            caches.set(treeId, cacheObj);
        }

        TransactionHandleCache cache = cacheObj;

        // A later put for the same name overwrites the earlier entry, so a delete after a put, or
        // a put after a delete, wins.
        cache.put(parent, object_p.getAtomicName(), isDeleted_p ? DELETED_IN_TRANSACTION : object_p);
    }

    /**
     * Add a personalization object for notification.
     * 
     * @param persObject_p
     */
    public void addPersonalizationNotification(PcdPersObject persObject_p) {
        if (personalizationAdded == null) {
            personalizationAdded = new HashSet<PcdPersObject>();
        }
        personalizationAdded.add(persObject_p);
    }

    /**
     * Add an acl object to be removed.
     * 
     * @param aclHandle_p
     */
    public void addAclToDelete(AclHandle aclHandle_p) {
        if (aclsToRemove == null) {
            aclsToRemove = new HashSet<AclHandle>();
        }

        aclsToRemove.add(aclHandle_p);
    }

    /**
     * Register a xfs notification event.
     * 
     * @param modifiedXfsNode_p
     *            - the node that causes the notification (may be part of a unit or may be outside of a unit)
     * @param operation_p
     *            - the operation related to the notification
     * @param initiatingMethod_p
     *            - type of initiating method
     */
	public void registerEvent(XfsObject modifiedXfsNode_p, XfsOperation operation_p, String objectClass_p,
			Object additionalObject_p, IXfs.InitiatingMethod initiatingMethod_p) {
		if (modifiedXfsNode_p == null) {
			return;
		}

		XfsObject unitRoot;
		String unitObjectClass;
		// Events inside a unit are keyed by the unit root and carry the unit root's object class;
		// the node's own path inside the unit goes in the item.
		if (modifiedXfsNode_p.isInnerPartOfUnit()) {
			unitRoot = modifiedXfsNode_p.getUnitRootNode();
			unitObjectClass = unitRoot.getObjectClass();
		} else {
			unitRoot = modifiedXfsNode_p;
			unitObjectClass = objectClass_p;
		}
		PcdName internalNameRelativeToUnitRoot = modifiedXfsNode_p.getUnitInternalName();

        registerEvent(unitRoot, unitObjectClass, internalNameRelativeToUnitRoot, operation_p, objectClass_p, additionalObject_p, initiatingMethod_p);
	}

	/**
	 * Items are grouped per (tree id, unit root name) key, and each call appends a new item, never
	 * merging with earlier ones.
	 */
	public void registerEvent(XfsObject unitRoot, String unitObjectClass, PcdName internalNameRelativeToUnitRoot, XfsOperation operation_p,
			String objectClass_p, Object additionalObject_p, IXfs.InitiatingMethod initiatingMethod_p) {
		NotifKey key = new NotifKey(unitRoot.getTreeId(), unitRoot.getName());
        NotifItem notifItem = XfsNotificationEngine.createNotifItem(unitObjectClass, internalNameRelativeToUnitRoot, operation_p, objectClass_p, additionalObject_p, getUser(), getUserId(), initiatingMethod_p);
		// An empty internal name with NODE_ADDED means the unit root itself was added, so delta
		// links that pointed at this name may now resolve.
		if(notifItem.getUnitInternalName().isEmpty() && notifItem.getOp()==XfsOperation.NODE_ADDED) {
			triggerInformDanglingDeltalinks(key.getUnitName());
		}
		if (!notificationRegistry.containsKey(key)) {
			// The isUnit flag is decided only by the first event for this key.
			boolean isUnit = !unitRoot.isPartOfUnit();
			// we create a new NotifItems object and put it into the hash map
			NotifItems items = new NotifItems(isUnit);
			items.add(notifItem); // store the current NotifItem
			notificationRegistry.put(key, items);
		} else {
			NotifItems items = notificationRegistry.get(key);
			// it is necessary to store each NotifItem separately so that the actions are preserved
			items.add(notifItem);
		}
	}
    
    /**
     * Registers UNDANGLE_DELTALINK for every referrer of the new name that is an XfsDeltaLink.
     * Referrers that cannot be looked up are skipped. A referrer inside a unit is reached through
     * the child object carried by the exception.
     */
    private void triggerInformDanglingDeltalinks(PcdName nameOfTheNewKid){
    	XfsFactory xfsFactory = XfsFactory.getInstance();
    	List<RelationAnchor> al = xfsFactory.whereUsedList(nameOfTheNewKid, false);
    	for(RelationAnchor anchor : al) {
    		XfsObject referrer;
			try {
				XfsContext rootCtxt = xfsFactory.getRoot(anchor.getTreeId());
				referrer = rootCtxt.lookup(null, new PcdName(anchor.getNodeName()));
			} catch (IllegalAccessIntoUnitException e1) {
				referrer  = e1.getChildObject();
			} catch (NamingException en) {
				continue;
			}
    		if(referrer instanceof XfsDeltaLink) {
    			// This nested registerEvent uses the original NODE_ADDED check, so it does not
    			// recurse, because its operation is UNDANGLE_DELTALINK.
    			registerEvent(referrer, XfsOperation.UNDANGLE_DELTALINK, referrer.getObjectClass(), null, null);
    		}
    	}
    }

    
    //------------------------------------------------------- modification

    public static final int TRANSACTION_MODIFICATION_ATTRIBUTE = 1; // DO NOT CHANGE !!
    /**
     * The modification values overlap: OBJECT and NEUTRAL are both 0, and ATTRIBUTE and CREATE are
     * both 1.
     */
    public static final int TRANSACTION_MODIFICATION_OBJECT = 0; // DO NOT CHANGE !!
    public static final int TRANSACTION_MODIFICATION_DELETE_CREATE = 4; // DO NOT CHANGE !!
    public static final int TRANSACTION_MODIFICATION_DELETE = 3; // DO NOT CHANGE !!
    public static final int TRANSACTION_MODIFICATION_UPDATE = 2; // DO NOT CHANGE !!
    public static final int TRANSACTION_MODIFICATION_CREATE = 1; // DO NOT CHANGE !!
    public static final int TRANSACTION_MODIFICATION_NEUTRAL = 0; // DO NOT CHANGE !!

    /**
     * This table stores all objects that have been modified but not yet written to the database. From the keys we determine if a given PLObject has
     * already been modified during the transaction. From the value of the matching table entry we can find out in which modes the object has been modified: update, delete or create. Here is an
     * overview for allowed modification modes for objects: <br>
     * Create: create<br>
     * Update: update, modify<br>
     * Delete: deleteonly, delete+modify<br>
     * Delete+create: modify<br>
     */
    private SortedMap<PlObject, TransactionModificationEntry> plObjectIdToTransactionModificationEntry;

    public boolean hasModificationEntries() {
        return !(plObjectIdToTransactionModificationEntry == null || plObjectIdToTransactionModificationEntry.isEmpty());
    }

    /**
     * Throws NullPointerException before the first modification entry exists; call
     * hasModificationEntries first.
     */
    public Collection<TransactionModificationEntry> getModificationEntries() {
        return plObjectIdToTransactionModificationEntry.values();
    }

    private TransactionModificationEntry getTransactionModificationEntry(PlObject plObject_p) {
        if (plObjectIdToTransactionModificationEntry == null) {
            return null;
        }
        return plObjectIdToTransactionModificationEntry.get(plObject_p);
    }

    private void deleteTransactionModificationEntry(PlObject plObject_p) {
        if (plObjectIdToTransactionModificationEntry == null) {
            return;
        }
        plObjectIdToTransactionModificationEntry.remove(plObject_p);
    }

    /**
     * Removes every entry whose object has the given subtree segment root id, through the
     * iterator, so the map is changed without a ConcurrentModificationException.
     */
    private void deleteTransactionModificationEntryOfUnit(byte[] tmpSubtreeSegmentRootId_p) {
        if (plObjectIdToTransactionModificationEntry == null) {
            return;
        }
        Iterator<PlObject> it = plObjectIdToTransactionModificationEntry.keySet().iterator();
        while (it.hasNext()) {
            PlObject obj = it.next();
            TransactionModificationEntry modifEntry = plObjectIdToTransactionModificationEntry.get(obj);
            if (Arrays.equals(modifEntry.getPlObject().getSubtreeSegmentRootId(), tmpSubtreeSegmentRootId_p)) {
                it.remove();
            }
        }
    }

    /**
     * The map orders entries by namespace value and then by name, so two PlObjects with the same
     * namespace and name share one entry. Iteration therefore follows that order.
     */
    private void setTransactionModificationEntry(TransactionModificationEntry transactionModificationEntry_p) {
        if (plObjectIdToTransactionModificationEntry == null) {
            plObjectIdToTransactionModificationEntry = new TreeMap<PlObject, TransactionModificationEntry>(new Comparator<PlObject>() {
                public int compare(PlObject o1, PlObject o2) {
                    int ns1 = o1.getNamespaceIntVal();
                    int ns2 = o2.getNamespaceIntVal();

                    if (ns1 != ns2) {
                        // Subtracting is safe only while namespace values are small enough that
                        // the difference cannot overflow.
                        return ns1 - ns2;
                    }

                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        plObjectIdToTransactionModificationEntry.put(transactionModificationEntry_p.getPlObject(), transactionModificationEntry_p);
    }


    // ------------------------- setModifEntry methods

    /**
     * @param subtreeSegmentRoot_p
     *            ignored if null or not persistable
     */
    private void setModifEntrySubtreeSegmentRoot(PlObject subtreeSegmentRoot_p) {
        // Makes sure the segment root has at least a NEUTRAL entry, so it is handled together with
        // its changed members.
        if (subtreeSegmentRoot_p != null && subtreeSegmentRoot_p.isPersistable()) {
            TransactionModificationEntry modEntry = getTransactionModificationEntry(subtreeSegmentRoot_p);
            if (modEntry == null) // modEntry not yet in manager.
            {
                modEntry = new TransactionModificationEntry(subtreeSegmentRoot_p, TRANSACTION_MODIFICATION_NEUTRAL);
                setTransactionModificationEntry(modEntry);
			} else {
				// set PlObject in case only Id of PlObject was set till now
				modEntry.setPlObject(subtreeSegmentRoot_p);
			}
		}
	}

	/**
	 * If an entry already exists, the new CREATE is combined with the earlier header operation
	 * rather than replacing it.
	 */
	public void setModifEntryCreateObject(PlObject plObject_p, PlObject subtreeSegmentRoot_p) {
        if (!plObject_p.isPersistable()) {
            return;
        }

        PlFactory factory = PlFactory.getInstance();
        ITrace trace = factory.getTrace();
        ILocation location = factory.getTraceLocationWrite();

        if (trace.levelIsActive(4, location)) {
            trace.message(4, location, getTraceHeader() + " Create object " + plObject_p.getNameForTrace(), new PlException("This Exception is only used to obtain a stack trace and does not indicate an error" ));
        }else if (trace.levelIsActive(3, location)) {
        	trace.message(3, location, getTraceHeader(), " Create object ", plObject_p.getName());
        }

        TransactionModificationEntry modEntry = getTransactionModificationEntry(plObject_p);
        if (modEntry == null) // modEntry not yet in manager.
        {
            modEntry = new TransactionModificationEntry(plObject_p, TRANSACTION_MODIFICATION_CREATE);
        } else {
            modEntry.setPlObject(plObject_p); // set PlObject in case only Id of PlObject was set till now
            modEntry.calculateHeaderModOp(TRANSACTION_MODIFICATION_CREATE);
        }
        setTransactionModificationEntry(modEntry);
        setModifEntrySubtreeSegmentRoot(subtreeSegmentRoot_p);
    }

    /**
     * If a complete unit is deleted the single parameter deleteWholeUnit_p will have value true.
     * 
     * @param plObject_p
     * @param deleteWholeUnit_p
     * @param subtreeSegmentRoot_p
     */
    public void setModifEntryDeleteObject(PlObject plObject_p, boolean deleteWholeUnit_p, PlObject subtreeSegmentRoot_p) {
        // Checked before the persistable test, so a non-persistable object with inconsistent
        // parameters still throws.
        if (deleteWholeUnit_p && !plObject_p.isSubtreeSegmentRoot()) {
            throw new PlRuntimeException("inconsistent parameters when deleting unit");
        }
        if (!plObject_p.isPersistable()) {
            return;
        }

        PlFactory factory = PlFactory.getInstance();
        ITrace trace = factory.getTrace();
        ILocation location = factory.getTraceLocationWrite();

        if (trace.levelIsActive(4, location)) {
        trace.message(4, location, getTraceHeader() + " Delete object " + plObject_p.getNameForTrace()+", deleteWholeUnit="+deleteWholeUnit_p, new PlException("This Exception is only used to obtain a stack trace and does not indicate an error" ));
        }else if (trace.levelIsActive(3, location)) {
        	trace.message(3, location, getTraceHeader(), " Delete object ", plObject_p.getName(),", deleteWholeUnit="+deleteWholeUnit_p);
        }

        TransactionModificationEntry modEntry = getTransactionModificationEntry(plObject_p);
        if (modEntry == null) // modEntry not yet in manager.
        {
            modEntry = new TransactionModificationEntry(plObject_p, TRANSACTION_MODIFICATION_DELETE);
            modEntry.setDeleteWholeUnit(deleteWholeUnit_p);
        } else {
            modEntry.setPlObject(plObject_p); // set PlObject in case only Id of PlObject was set till now
            // Create followed by delete inside one transaction cancels out. Nothing is written,
            // and for a whole unit every entry under that root id is dropped.
            if (modEntry.getHeaderModOp() == TRANSACTION_MODIFICATION_CREATE) // Previous operation:
                                                                              // create
            {
                if (deleteWholeUnit_p) {
                    deleteTransactionModificationEntryOfUnit(plObject_p.getId());
                } else {
                    deleteTransactionModificationEntry(plObject_p);
                }
                // remove the 'plObject_p' as well: there is no
                // need to put into the DB delete operation since it
                // doesn't exist there
                return;
            }
            modEntry.calculateHeaderModOp(TRANSACTION_MODIFICATION_DELETE);
            modEntry.setDeleteWholeUnit(deleteWholeUnit_p);
        }
        setTransactionModificationEntry(modEntry);
        setModifEntrySubtreeSegmentRoot(subtreeSegmentRoot_p);
    }

    public void setModifEntryRewriteObject(PlObject plObject_p, PlObject subtreeSegmentRoot_p) {
        if (!plObject_p.isPersistable()) {
            return;
        }

        PlFactory factory = PlFactory.getInstance();
        ITrace trace = factory.getTrace();
        ILocation location = factory.getTraceLocationWrite();

        if (trace.levelIsActive(4, location)) {
            trace.message(4, location, getTraceHeader() + " Rewrite object " + plObject_p.getNameForTrace(), new PlException("This Exception is only used to obtain a stack trace and does not indicate an error" ));
        }else if (trace.levelIsActive(3, location)) {
        	trace.message(3, location, getTraceHeader(), " Rewrite object ", plObject_p.getName());
        }

        TransactionModificationEntry modEntry = getTransactionModificationEntry(plObject_p);
        if (modEntry == null) // modEntry not yet in manager.
        {
            modEntry = new TransactionModificationEntry(plObject_p, TRANSACTION_MODIFICATION_DELETE_CREATE);
        } else {
            modEntry.setPlObject(plObject_p); // set PlObject in case only Id of PlObject was set till now
            modEntry.calculateHeaderModOp(TRANSACTION_MODIFICATION_DELETE_CREATE);
        }
        setTransactionModificationEntry(modEntry);
        setModifEntrySubtreeSegmentRoot(subtreeSegmentRoot_p);
    }



    /**
     * Attribute changes never alter the header operation; a new entry starts as NEUTRAL and
     * records only the attribute operation.
     */
    public void setModifEntryModifyGeneralAttribute(PlObject plObject_p, int attrTableType_p, PlAttribute attr_p, int generalOp_p, PlObject subtreeSegmentRoot_p) {

        if (!plObject_p.isPersistable()) {
            return;
        }
        TransactionModificationEntry modEntry = getTransactionModificationEntry(plObject_p);
        if (modEntry == null) // modEntry not yet in manager.
        {
            modEntry = new TransactionModificationEntry(plObject_p, TRANSACTION_MODIFICATION_NEUTRAL);
        } else {
            modEntry.setPlObject(plObject_p); // set PlObject in case only Id of PlObject was set till now
        }
        modEntry.calculateGeneralAttrOperation(attrTableType_p, attr_p.getIdAsObject(), generalOp_p);
        setTransactionModificationEntry(modEntry);
        setModifEntrySubtreeSegmentRoot(subtreeSegmentRoot_p);
    }

    public void setModifEntryModifyUnitAttribute(PlObject plObject_p, PlAttribute attr_p, int generalOp_p, PlObject subtreeSegmentRoot_p) {
        if (!plObject_p.isPersistable()) {
            return;
        }
        TransactionModificationEntry modEntry = getTransactionModificationEntry(plObject_p);
        if (modEntry == null) // modEntry not yet in manager.
        {
            modEntry = new TransactionModificationEntry(plObject_p, TRANSACTION_MODIFICATION_NEUTRAL);
        } else {
            modEntry.setPlObject(plObject_p); // set PlObject in case only Id of PlObject was set till now
        }
        modEntry.calculateUnitAttrOperation(attr_p.getID(), generalOp_p);

        setTransactionModificationEntry(modEntry);
        setModifEntrySubtreeSegmentRoot(subtreeSegmentRoot_p);
    }

    public void setModifEntryUpdateObjectHeader(PlObject plObject_p, PlObject subtreeSegmentRoot_p) {
        if (!plObject_p.isPersistable()) {
            return;
        }
        TransactionModificationEntry modEntry = getTransactionModificationEntry(plObject_p);
        if (modEntry == null) // modEntry not yet in manager.
        {
            modEntry = new TransactionModificationEntry(plObject_p, TRANSACTION_MODIFICATION_UPDATE);
        } else {
            modEntry.setPlObject(plObject_p); // set PlObject in case only Id of PlObject was set till now
            modEntry.calculateHeaderModOp(TRANSACTION_MODIFICATION_UPDATE);
        }
        setTransactionModificationEntry(modEntry);
        setModifEntrySubtreeSegmentRoot(subtreeSegmentRoot_p);

    }



    //---- user

    /**
     * @return The user (String) of the current transaction.
     */
    public String getUser() {
        // A String user is its own name and id; any other object is resolved through the principal
        // factory.
        if (user instanceof String) {
            return (String) user;
        }

        try {
			return Pcd.getInstance().getPrincipalFactory().getUserName(user);
        } catch (NamingException e) {
			PlFactory.getInstance().getTrace().severe(PlFactory.getInstance().getTraceLocation(), "Unexpected exception when getting the user name.", e);
            // The lookup failure is traced and null is returned rather than propagated.
            return null;
        }
    }

	public String getUserId() {
		if (user instanceof String) {
			return (String) user;
		}
        return Pcd.getInstance().getPrincipalFactory().getPrincipalId(user);
	}


    /**
     * Opened lazily once and reused for the rest of the transaction. It is a JTA connection when
     * the J2EE engine is available and a non-JTA connection otherwise.
     */
    public Connection getConnection() {
        if (conn == null) {
            PlFactory factory = PlFactory.getInstance();
            if (factory.isJ2eeEngineAvailable()) {
                conn = factory.getJtaConnection();
            } else {

                conn = factory.getNonJtaConnection();
            }
        }
        return conn;
    }

    /**
     * @param user_p
     *            The user (String or principal object) that initiated the transaction.
     */
    public void setUser(Object user_p) {
        user = user_p;
    }

    /**
     * clears all caches
     */
    private void clear() {
        // personalizationAdded, aclsToRemove, listeners, parameters and the connection are not
        // reset here.
        caches.clear();
        notificationRegistry.clear();
        if (plObjectIdToTransactionModificationEntry != null) {
            plObjectIdToTransactionModificationEntry.clear();
        }
    }


    public String getTraceHeader() {
        return "[TransactionHandle] Thread " + Thread.currentThread().getName();
    }

    /**
     * @param xfsObject_p
     *            A persistent XfsObject that is not an inner part of a unit. This method will not store the segment root but only the given
     *            object!
     * @return The XfsObject from the transaction cache or a clone that has been put into the transaction cache and
     *         can be seen during Transaction processing.
     * @throws NamingException
     */
    public XfsObject cloneAndPutIntoTransactionCache(XfsObject xfsObject_p) throws NamingException {
        // Returns the copy already in the cache if there is one. A deleted marker raises
        // PcdObjectInvalidatedException.
        XfsObject clonedXfsObject = null;

        // first check transaction cache
        PcdName parentName = xfsObject_p.getName().getParentName();
        String childName = xfsObject_p.getAtomicName();

        // try to find in cache
        Object objectFromTransaction = getFromCache(xfsObject_p.getTreeId(), parentName, childName);
        if (objectFromTransaction != null) {

            // DELETED_IN_TRANSACTION?
            if (!(objectFromTransaction instanceof XfsObject)) {
                throw new PcdObjectInvalidatedException("Object is invalid, has been deleted in transaction cache: " + xfsObject_p.getName().toString());
            }
            // Id could be wrong but object is valid within this transaction
            // -> write
            // methods on this object are allowed
            clonedXfsObject = (XfsObject) objectFromTransaction;
        }

        if (clonedXfsObject == null) {
            // in case none was in cache take the given object
            clonedXfsObject = xfsObject_p.cloneForTransaction();

            // check for Invalid PlObject
            while (clonedXfsObject.isInvalid()) {
                // get the now persistent version
                XfsObject xfsObjectCached = XfsFactory.getInstance().getXfsObjectCached(xfsObject_p.getName(), xfsObject_p.getTreeId());
                clonedXfsObject = xfsObjectCached.cloneForTransaction();
            }

            // put it into cache
            putIntoCache(clonedXfsObject);
        }
        return clonedXfsObject;
	}

	private Map<String, Object> additionalParams = null;

	/**
	 * Listeners also get the replaced value, or null if the key was new.
	 */
	public void addParameter(String key, Object param) {
		Object oldValue = additionalParams.put(key, param);

		for (ITransactionListener listerner:listeners) {
			listerner.addingParameterToTransaction(this, key, param, oldValue);
        }
    }

	public Object getParameter(String key) {
		return additionalParams.get(key);
    }

	public Map<String, Object> getParameters() {
		return additionalParams;
	}

	/**
     * Gets the reporting user id; falls back to the user id of the transaction if none is set.
	 * 
	 * @throws NamingException
	 */
	public String getReportingUserId() throws NamingException {
    	// A reporting principal set as a parameter takes precedence over the transaction user.
    	Object user = getParameter("com.torberel.portal.pcd.gl.reporting_principal");

		if (user == null) {
            return getUserId();
        }

		if (user instanceof String) {
			return (String) user;
		}

		return Pcd.getInstance().getPrincipalFactory().getPrincipalId(user);
    }

}
