package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicUnit;
import com.torberel.portal.pcd.gl.IDlModificationState;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PcdObjectInvalidatedException;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.util.WeakSet;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.gl.xfs.notif.XfsNotificationEngine;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.gl.xfs.notif.filtered.BuildDependenciesGraphVisitor;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.softcache.ISoftCacheObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.ModificationItem;

public abstract class XfsObject implements Cloneable, ISoftCacheObject {
    public static final String NEW_VERSION_CONTROL_INFO = "NEW_VERSION_CONTROL_INFO";
    protected static XfsFactory xfsFactory = XfsFactory.getInstance();
    protected static XfsConfiguration config = XfsConfiguration.getInstance();
    protected static ITrace trace = Pcd.getInstance().getTrace();
    protected static XfsNotificationEngine notifEngine = XfsNotificationEngine.getInstance();

    public final static byte XFS_TYPE_NOT_EXISTING = -1;
    public final static byte XFS_TYPE_CONTEXT = 1;
    public final static byte XFS_TYPE_RELATION = 2;
    public final static byte XFS_TYPE_DELTALINK = 3;
    public final static byte XFS_TYPE_LINKREF = 4;

    // member variables
    protected byte xfsType;
    protected PlObject plObject;
    private WeakSet xfsObservers;
    // objects currently informing their XFS observers, used to detect cycles
    private static SortedSet instancesWithInformXfsObserversIsRunning = Collections.synchronizedSortedSet(new TreeSet(new Comparator() {
        public int compare(Object obj1, Object obj2) {
            if (obj1 == obj2) {
                return 0;
            } else {
                // Orders by hash code rather than equals, and the same instance always compares 0,
                // so contains(this) in informXfsObservers finds an object that is already
                // informing.
                return obj2.hashCode() - obj1.hashCode();
            }
        }
    }));
    /**
     * This is <b>not</b> necessarily the id of this object but identifies
     * the tree this object belongs to.
     */
    private final int treeId;
    private boolean isRootOfUnit;
    private boolean isInnerPartOfUnit;
    /**
     * Reference to the unit root node (or the root of the vtree) of this object;
     * null if the object is not part of a unit.
     */
    private XfsObject unitRootNodeOrVTreeRoot;
    protected BasicUnitBase unit;
    /**
     * The full name of this object. If null, the name of the PlObject is used.
     */
    private PcdName fullName;
    protected boolean isVisibleAsDeltalink = false;

    /**
     * Names of ancestors. It has following types:<br>
     * 1. null : no ancestor stored<br>
     * 2. PcdName if there is only one ancestor<br>
     * 3. ArrayList if there is more than one ancestor
     */
    protected Object ancestors;

    /**
     * if this flag is set to true than this object must be not used anymore
     * and must be removed from the cache
     */
    private volatile boolean invalid = false;
    protected PcdName unitInternalName;
    private String atomicName;
    /**
     * 0 means not yet initialized from the PlObject
     */
    private int deltaLinkState = 0;

    /**
     * Constructs a persistent XFS Repository Object.
     */
    XfsObject(PlObject aPlObject, byte aXfsType, int aTreeId, boolean _isRootOfUnit, XfsContext parentUnit, PcdName theUnitInternalName) {
        treeId = aTreeId;
        xfsType = aXfsType;
        plObject = aPlObject;
        if (theUnitInternalName != null) {
            // clone, so that later modifications of the passed name do not affect this object
            unitInternalName = theUnitInternalName.pclone().setReadOnly();
        } else {
            unitInternalName = null;
        }
        isRootOfUnit = _isRootOfUnit;
        // An empty internal name means the unit root itself, so only a non-empty name makes this
        // an inner part.
        isInnerPartOfUnit = (unitInternalName != null && !unitInternalName.isEmpty());
        fullName = null; // has to be set explicitly, when the context is visited via normal navigation
        if (isRootOfUnit) {
            setUnitRootNode(this);
            // Only a root whose PlObject has a hierarchy object gets a BasicUnit; otherwise unit
            // stays null.
            if (plObject.hasHierarchyObject()) {
                unit = new BasicUnit(treeId, plObject.getName());
            } else {
                unit = null; // this "plain" node is not part of a real unit
            }
        } else if (isInnerPartOfUnit) {
            setUnitRootNode(parentUnit);
            unit = null;
        } else {
            setUnitRootNode(null);
            unit = new BasicPlainFolder(treeId, plObject.getName());
        }

        ancestors = null;
    } // XfsObject

    public final boolean isRootOfUnit() {
        return isRootOfUnit;
    }

    public final boolean isInnerPartOfUnit() {
        return isInnerPartOfUnit;
    }

    public final boolean isPartOfUnit() {
        return isInnerPartOfUnit || isRootOfUnit;
    }

    public byte getXfsType() {
        return xfsType;
    }

    public static String getXfsTypeString(byte anXfsType) {
        switch (anXfsType) {
            case XFS_TYPE_CONTEXT:
                return "CONTEXT";
            case XFS_TYPE_RELATION:
                return "RELATION";
            case XFS_TYPE_DELTALINK:
                return "DELTALINK";
            case XFS_TYPE_LINKREF:
                return "LINKREF";
        }
        throw new PcdRuntimeException("no such xfs type: " + anXfsType);
    }

    /**
     * @return the id of the tree this object belongs to
     */
    public final int getTreeId() {
        return treeId;
    }

    /**
     * returns the unit root node
     *
     * @return unit root node
     */
    public XfsObject getUnitRootNode() {
        XfsObject root = unitRootNodeOrVTreeRoot;
        // Only a unit root refers to itself (see the constructor and deepClone), so this follows
        // the chain of root references until it reaches that self-reference; it yields null when
        // the object is in no unit.
        while (root != null && root.unitRootNodeOrVTreeRoot != root) {
            root = root.getUnitRootNode();
        }
        return root;
    }

    /**
     * sets the unit root node
     */
    protected void setUnitRootNode(XfsObject unitRoot) {
        this.unitRootNodeOrVTreeRoot = unitRoot;
    }

    public IBasicUnit getUnit() {
        if (getUnitRootNode() == null) {
            return unit;
        } else {
            return getUnitRootNode().unit;
        }
    }

    public PcdName getUnitInternalName() {
        return unitInternalName;
    }

    /**
     * Returns the atomic name, read lazily from the PlObject.
     */
    public final String getAtomicName() {
        if (atomicName == null) {
            atomicName = plObject.getAtomicName();
        }
        return atomicName;
    }

    /**
     * is needed, cause the caller has to assure that the correct
     * atomic name belongs to the object. But, not in every case,
     * the correct name can be guaranteed by this object.
     */
    public void setAtomicName(String anAtomicName) {

        this.atomicName = anAtomicName;
    }

    /**
     * returns the name of this object.
     *
     * @return the full name if set, otherwise the name of the PlObject
     */
    public final PcdName getName() {
        if (fullName == null) {
            return plObject.getName();
        } else {
            return fullName;
        }
    }

    /**
     * @return the attributes of the given delta link type located at this object.
     */
    public final synchronized PlAttributes getAttributesDL(int deltaLinkType) {
        return plObject.getAttributes(deltaLinkType);
    }

    public final PlAttributes getFilteredAttributesDL(int deltaLinkType, IXfsAttributesFilter filter) {
        if (filter != null) {
            return filter.getFilteredAttributes(getAttributesDL(deltaLinkType));
        } else {
            return getAttributesDL(deltaLinkType);
        }
    }

    /**
     * Returns the attributes of this object; a writable copy unless readOnly is set.
     */
    public synchronized PlAttributes getAttributes(TransactionHandle transactionHandle, boolean readOnly) throws NamingException {
        PlAttributes result = plObject.getAttributes(0);
        if (!readOnly) {
            result = result.cloneAndWrapAttributes();
        }

        return result;
    }

    /**
     * Returns the unit attributes of the PlObject; a deep copy unless readOnly is set.
     */
    public synchronized PlAttributes getUnitAttributes(TransactionHandle transactionHandle, boolean readOnly) throws NamingException {
        return readOnly
                ? getPlObject().getUnitAttributes(transactionHandle)
                : getPlObject().getUnitAttributes(transactionHandle).deepClone();
    }

    public final synchronized void transportSetDeltaLinkState(TransactionHandle transactionHandle, int aDlState) {
        if (plObject.getDeltaLinkState() != aDlState) {
            plObject.setDeltaLinkState(transactionHandle, aDlState, getUnitPlObject());
            deltaLinkState = 0;
            initializeDeltaLinkState();
        }
    }

    public final int transportGetDeltaLinkState() {
        return plObject.getDeltaLinkState();
    }

    public final synchronized void transportModifyAttributes(TransactionHandle transactionHandle,
                                                             ModificationItem[][] modItemArray, int aDeltaLinkState) throws NamingException {
        // Index i is the delta link type, the same 0 = replace, 1 = add, 2 = remove used by
        // modifyAttributesDL, so the array needs at least three entries; null entries are skipped.
        for (int i = 0; i < 3; i++) {
            if (modItemArray[i] != null) {
                plObject.modifyAttributes(transactionHandle, i, modItemArray[i], getUnitPlObject());
            }
        }
        plObject.setDeltaLinkState(transactionHandle, aDeltaLinkState, getUnitPlObject());
        // 0 is the "not yet read" marker, so it is not cached; the next read loads the state from
        // the PlObject instead.
        if (aDeltaLinkState != 0) {
            deltaLinkState = aDeltaLinkState;
        }
    }

    public synchronized void modifyUnitAttributes(TransactionHandle transactionHandle,
                                                 ModificationItem[] mods, boolean notify) throws NamingException {
        getPlObject().modifyUnitAttributes(transactionHandle, mods, getUnitPlObject());
        if (notify) {
            transactionHandle.registerEvent(this, XfsOperation.OBJECT_CHANGED, getObjectClass(), null, null);
        }
    }

    /**
     * Modifies the attributes of this object.
     */
    public synchronized void modifyAttributes(TransactionHandle transactionHandle, ModificationItem[] mods,
                                              boolean notify) throws NamingException {
        modifyAttributesDL(transactionHandle, mods, null, null, mods, notify);
    }

    public final synchronized void modifyAttributesDL(TransactionHandle transactionHandle, ModificationItem[]
            modsReplace, ModificationItem[] modsAdd, ModificationItem[] modsRemove, ModificationItem[] fullSetOfMods, boolean notify) throws NamingException {
        if (modsReplace != null) {
            modifyAttributesDL(transactionHandle, 0, modsReplace);
        }
        if (modsAdd != null) {
            modifyAttributesDL(transactionHandle, 1, modsAdd);
        }
        if (modsRemove != null) {
            modifyAttributesDL(transactionHandle, 2, modsRemove);
        }
        if (notify && isPartOfUnit()) {
            getUnitRootNode().informXfsObservers(transactionHandle, null);
        }
        if (notify) {
	        transactionHandle.registerEvent(this, XfsOperation.OBJECT_CHANGED, this.getObjectClass(), fullSetOfMods, null);
        }
    }

    /**
     * Modifies the attributes of the given delta link type at this object.
     */
    private void modifyAttributesDL(TransactionHandle transactionHandle, int deltaLinkType, ModificationItem[] mods) throws NamingException {
        /* The DeltaLinkState attribute is not stored; it sets the state of this object.
         * In the plus tree the states 3 and -1 are accepted, in the modif tree 4 and -1.
         * The ModifSortString attribute is only kept in the modif tree.
         */
        for (int i = 0; i < mods.length; i++) {
            ModificationItem mod = mods[i];
            if (mod != null) {
                Attribute attr = mod.getAttribute();
                String id = attr.getID();
                // DeltaLinkState is taken out of the mods and turned into a state change; an
                // attribute with no value is passed on unchanged.
                if (id.equals("com.sap.portal.pcd.gl.DeltaLinkState") && attr.size() > 0) {
                    int dlState = ((IPcdAttribute) attr).getInt();
                    // Plus tree accepts 3 and -1, modif tree accepts 4 and -1; any other value is
                    // dropped without an error.
                    if (isPartOfPlusTree() && (dlState == 3 || dlState == -1)
                            || isPartOfModifTree() && (dlState == 4 || dlState == -1)) {
                        try {
                            setDeltaLinkState(transactionHandle, dlState);
                        } catch (NamingException e) {
                            AttributeModificationException ex = new AttributeModificationException();
                            ex.setRootCause(e);
                            throw ex;
                        }
                    }
                    // Nulled even when the state was rejected, so this attribute is never written
                    // to the PlObject.
                    mods[i] = null;
                } else if (id.equals("com.sap.portal.pcd.gl.xfs.ModifSortString") && ! isPartOfModifTree()) {
                    mods[i] = null;
                }
            }
        }
        plObject.modifyAttributes(transactionHandle, deltaLinkType, mods, getUnitPlObject());
    }

    private boolean isPartOfPlusTree() {
        if (unitInternalName != null) {
            // Scans from the last name part backwards, so the nearest Plus or Modif segment
            // decides; for the parts Modif, a, Plus, b the object is in the plus tree, not the
            // modif tree.
            for (int i = unitInternalName.size() - 1; i >= 0; i--) {
                String namePart = unitInternalName.get(i);
                if ("com.sap.portal.pcd.gl.xfs.dl.Plus".equals(namePart)) {
                    return true;
                } else if ("com.sap.portal.pcd.gl.xfs.dl.Modif".equals(namePart)) {
                    return false;
                }
            }
        }
        return false;
    }

    private boolean isPartOfModifTree() {
        if (unitInternalName != null) {
            for (int i = unitInternalName.size() - 1; i >= 0; i--) {
                String namePart = unitInternalName.get(i);
                if ("com.sap.portal.pcd.gl.xfs.dl.Modif".equals(namePart)) {
                    return true;
                } else if ("com.sap.portal.pcd.gl.xfs.dl.Plus".equals(namePart)) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Traverses the subtree rooted at this XFS object and notifies all visited XFS objects
     * by calling the <code>evaluate</code> method of the visitor.
     *
     * @param transactionHandle the transaction object needed to operate on the subtree, may be null.
     * @param visitor the visitor object that shall be notified, not null.
     * @param scope the navigation scope.
     */
    public int traverseSubtree(TransactionHandle transactionHandle, IXfsVisitor visitor, int scope) throws NamingException {
        return visitThisObject(visitor, scope);
    } // traverseSubtree()

    /**
     * Implementation of the visitor pattern: Calls the <code>evaluate</code> method
     * of the visitor for this object.
     *
     * @param visitor the visitor object that shall be notified, not null.
     * @param scope the navigation scope.
     */
    public final int visitThisObject(IXfsVisitor visitor, int scope) {
        return visitor.evaluate(this, scope);
    }

    public String getObjectClass() {
        String result = plObject.getObjectClass();
        // null object class becomes an empty string, so callers may compare it without a null
        // check.
        return (result == null) ? "" : result;
    }

    protected synchronized void setUnitRelations(TransactionHandle transactionHandle, PcdName aUnitInternalName) {
        unitInternalName = aUnitInternalName;

        if (aUnitInternalName.isEmpty()) {
            setName(getUnitRootNode().getName());
            isInnerPartOfUnit = false;
            isRootOfUnit = true;
        } else {
            // pclone keeps the root's read-only name untouched while the internal name is
            // appended.
            setName(getUnitRootNode().getName().pclone().addAllUnchecked(aUnitInternalName));
            isInnerPartOfUnit = true;
            isRootOfUnit = false;
        }
    }

    /**
     * Sets the deltaLinkState of this object; the states 3, 4 and 5 are also persisted.
     */
    public synchronized void setDeltaLinkState(TransactionHandle transactionHandle, int newValue) throws NamingException {
        int persistenceValue;
        // Loads the stored state first so that setting the value already persisted returns early
        // without writing.
        if (this.deltaLinkState == 0) {
            initializeDeltaLinkState();
        }
        if (deltaLinkState == newValue) {
            return;
        }
        deltaLinkState = newValue;
        if (isPersistable()) {
            // 5 is persisted as 3 and 4 as itself; any other state stays only in memory, and the
            // return skips the write.
            switch (deltaLinkState) {
                case 3:
                case 5:
                    persistenceValue = 3;
                    break;
                case 4:
                    persistenceValue = 4;
                    break;
                default:
                    return;
            }
            // Writes only on a real change, to avoid needless updates within the transaction.
            if (plObject.getDeltaLinkState() != persistenceValue) {
                plObject.setDeltaLinkState(transactionHandle, persistenceValue, getUnitPlObject());
            }
        }
    }

    public synchronized int getDeltaLinkState() {
        return getObjectDeltaLinkState();
    }

    public final synchronized int getObjectDeltaLinkState() {
        if (deltaLinkState == 0) {
            initializeDeltaLinkState();
        }
        return deltaLinkState;
    }

    public final synchronized boolean deltaLinkStateIsAdded() {
        if (deltaLinkState == 0) {
            initializeDeltaLinkState();
        }
        return (deltaLinkState == 3
                || deltaLinkState == 5);
    }

    private synchronized void initializeDeltaLinkState() {
        if (deltaLinkState == 0) {
            deltaLinkState = plObject.getDeltaLinkState();
        }
        // -1 marks "read, but nothing stored", so the PlObject is not asked again on every access.
        if (deltaLinkState == 0) {
            deltaLinkState = -1;
        }
    }

    /**
     * registers a basic observer to this context.
     */
    public void registerBasicObserver(IBasicObserver anObserver) {
        Set theBasicObservers = getBasicObservers();
        theBasicObservers.add(anObserver);
        ILocation loc = config.getXfsNotifRegistrationLocation();
        if (trace.levelIsActive(4, loc)) {
            StringBuffer sb = new StringBuffer(100);
            sb.append("[XfsObject.registerBasicObserver] Called for ").append(anObserver).append(" at ").append(this);
            sb.append(" - observer set after call: ");
            com.torberel.portal.pcd.gl.util.StringUtils.dumpSet(sb, theBasicObservers);

            trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE"));
        } else if (trace.levelIsActive(3, loc)) {
            trace.message(3, loc, "[XfsObject] Basic Observer ", anObserver, " registered at ", this,
                    " - number of Basic Observers: " + theBasicObservers.size());
        }
    }

    /**
     * registers an Xfs observer to this context.
     */
    protected void registerXfsObserver(XfsDeltaLink anObserver) throws ObjectOutdatedException {
        // An invalidated object is about to leave the cache, so it must not gain new observers.
        if (invalid) {
            throw new ObjectOutdatedException("Object is invalidated and can't be used anymore.");
        }

        Set theXfsObservers = getXfsObservers();
        theXfsObservers.add(anObserver);
        ILocation loc = config.getXfsNotifRegistrationLocation();
        if (trace.levelIsActive(4, loc)) {
            StringBuffer sb = new StringBuffer(100);
            sb.append("[XfsObject.registerXfsObserver] Called for ").append(anObserver).append(" at ").append(this);
            sb.append(" - observer set after call: ");
            com.torberel.portal.pcd.gl.util.StringUtils.dumpSet(sb, theXfsObservers);

            trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE"));
        } else if (trace.levelIsActive(3, loc)) {
            trace.message(3, loc, "[XfsObject] XfsObserver ", anObserver, " registered at ", this,
                    " - number of XfsObservers: " + theXfsObservers.size());
        }
    }

    /**
     * unregisters a basic observer from this context.
     */
    public void unregisterBasicObserver(IBasicObserver anObserver) {
        Set theBasicObservers = getBasicObservers();
        theBasicObservers.remove(anObserver);
        ILocation loc = config.getXfsNotifRegistrationLocation();
        if (trace.levelIsActive(4, loc)) {
            StringBuffer sb = new StringBuffer(100);
            sb.append("[XfsObject.unregisterBasicObserver] Called for ").append(anObserver).append(" at ").append(this);
            sb.append(" - observer set after call: ");
            com.torberel.portal.pcd.gl.util.StringUtils.dumpSet(sb, theBasicObservers);

            trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE"));
        } else if (trace.levelIsActive(3, loc)) {
            trace.message(3, loc, "[XfsObject] Basic Observer ", anObserver, " unregistered from ", this,
                    " - number of Basic Observers: " + theBasicObservers.size());
        }
    }

    /**
     * unregisters an Xfs observer from this context.
     */
    public void unregisterXfsObserver(XfsDeltaLink anObserver) {
        Set theXfsObservers = getXfsObservers();
        theXfsObservers.remove(anObserver);
        ILocation loc = config.getXfsNotifRegistrationLocation();
        if (trace.levelIsActive(4, loc)) {
            StringBuffer sb = new StringBuffer(100);
            sb.append("[XfsObject.unregisterXfsObserver] Called for ").append(anObserver).append(" at ").append(this);
            sb.append(" - observer set after call: ");
            com.torberel.portal.pcd.gl.util.StringUtils.dumpSet(sb, theXfsObservers);

            trace.message(4, loc, sb.toString(), new Exception("NO ERROR, ONLY DEBUG STACKTRACE"));
        } else if (trace.levelIsActive(3, loc)) {
            trace.message(3, loc, "[XfsObject] XfsObserver ", anObserver, " unregistered from ", this,
                    " - number of XfsObservers: " + theXfsObservers.size());
        }
    }

    public Set getBasicObservers() {
        // Parts inside a unit share the observers of the unit root; a unit root without a
        // hierarchy object has none.
        IBasicUnit theUnit = getUnit();
        return (theUnit == null) ? null : theUnit.getBasicObservers();
    }

    public synchronized Set getXfsObservers() {
        // Created lazily; being a WeakSet, it lets registered delta links be collected without
        // unregistering.
        if (xfsObservers == null) xfsObservers = new WeakSet();
        return xfsObservers;
    }

    public void notify(String message) {
        // This message only resets the version control info; any other message invalidates the
        // object and informs all observers of a subtree change.
        if (NEW_VERSION_CONTROL_INFO.equals(message)) {
            unit.setVersionControlInfo(null);
        } else {
            setInvalid();

            NotifItem ni = XfsNotificationEngine.createNotifItem(getObjectClass(), getUnitInternalName(), XfsOperation.SUBTREE_CHANGED, getObjectClass(), null, null, null, null);
            // The flag records whether the change comes from an object outside any unit.
            NotifItems nis = new NotifItems(! isPartOfUnit());
            nis.add(ni);
            informBasicObservers(null, nis);
            informXfsObservers(null, nis);
        }
    }


    protected void setInvalid() {
        invalid = true;

        // remove an invalid object that is still reachable through the cache
        XfsObject cachedObject = xfsFactory.getXfsObjectFromCache(treeId, getName().getParentName(), getAtomicName());
        if (cachedObject != null && cachedObject.isInvalid()) {
            xfsFactory.removeXfsObjectFromCacheWithoutInvalidation(treeId, getName().getParentName(), atomicName);
            trace.severe(config.getXfsNotifLocation(), "[XfsObject.notify] Called while still being reachable through " +
                    "the cache. Please report this to SAP. Object id = " + getName().toString(), new Exception());
        }

        // unregister XfsObservers from the object and all its children
        // in case this object is a unit root
        if (isRootOfUnit()) {
            ILocation loc = config.getXfsNotifRegistrationLocation();
            IXfsVisitor visitor = new IXfsVisitor() {
                public int evaluate(XfsObject xfsObject, int scope) {
                    if (trace.levelIsActive(4, loc)) trace.message(4, loc, "[XfsObject.setInvalid()] Visiting object ", xfsObject, " for unregistering XfsObserver.");

                    if (xfsObject instanceof XfsDeltaLink) {
                        XfsDeltaLink xfsDeltaLink = (XfsDeltaLink) xfsObject;
                        xfsDeltaLink.dlUnregisterFromObservedTarget();
                    }
                    return 0;
                }

                public boolean isPhysical() {
                    return true;
                }
            };

            try {
                // Exceptions from the traversal are only traced, because this is called from
                // notify, which must not throw.
                traverseSubtree(null, visitor, 2);
            } catch (NamingException e) { // no throwing of Exceptions allowed
                if (trace.levelIsActive(2, loc))
                    trace.message(2, loc, "[XfsObject.setInvalid()] Exception caught during traversal of object " + this + "#" + getName().toString() + " for unregistering XFS observers: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Propagates the notif items to the basic and XFS observers of this object.
     */
    public final void updateDependingObjects(TransactionHandle transactionHandle, NotifItems notifItems) {
        ILocation loc = config.getXfsNotifLocation();
        trace.message(4, loc, "[XfsObject.updateDependingObjects] begin at ", getName());

        informBasicObservers(transactionHandle, notifItems);
        informXfsObservers(transactionHandle, notifItems);

        trace.message(4, loc, "[XfsObject.updateDependingObjects] ended at ", getName());
    }

    public final void informBasicObservers(TransactionHandle transactionHandle, NotifItems notifItems) {

        Iterator allBasicObjects;
        IBasicObserver observer;

        ILocation loc = config.getBasicNotifLocation();
        trace.message(3, loc, "[XfsObject.informBasicObservers] called at ", this);

        if (getBasicObservers() != null) {

            allBasicObjects = getBasicObservers().iterator();
            while (allBasicObjects.hasNext()) {
                observer = (IBasicObserver) allBasicObjects.next();
                observer.observe(transactionHandle, notifItems);
            }
        }
    }///informBasicObservers()

    protected final void informXfsObservers(TransactionHandle transactionHandle, NotifItems notifItems) {
        ILocation loc = config.getXfsNotifLocation();
        Iterator allXfsObjects;
        XfsDeltaLink anObserver;
        // Cycle guard: when a delta link's dlObserve leads back to an object that is already
        // informing its observers, this call stops instead of recursing forever.
        if (instancesWithInformXfsObserversIsRunning.contains(this)) {
            trace.message(2, loc, "[XfsObject.informXfsObservers] cycle! at ", getName());
            return;
        }
        try {
            instancesWithInformXfsObserversIsRunning.add(this);
            // Returning here still runs the finally block, so the marker added above is removed.
            if (xfsObservers == null) return;
            allXfsObjects = xfsObservers.iterator();
            trace.message(3, loc, "[XfsObject.informXfsObservers] called at ", getName(), ", ", this);

            while (allXfsObjects.hasNext()) {
                anObserver = (XfsDeltaLink) allXfsObjects.next();
                if (anObserver != null) {
                    anObserver.dlObserve(transactionHandle, notifItems);
                }
            }
        } finally {
            // Removed in finally so an observer that throws, or the early return when there are no
            // observers, never leaves this object marked, which would silence all later
            // notifications from it.
            instancesWithInformXfsObserversIsRunning.remove(this);
        }
    }

    public boolean isVisibleAsDeltalink() {
        return isVisibleAsDeltalink;
    }

    /**
     * Checks whether this object has been invalidated.
     *
     * @return true if the object must not be used anymore, false otherwise
     */
    public boolean isInvalid() {
        return invalid;
    }

    public abstract IDlModificationState getDlModificationState(TransactionHandle transactionHandle) throws NamingException;

    public XfsObject deepClone(TransactionHandle transactionHandle, XfsObject aUnit,
                               boolean forgetAboutDeltaLinks, PcdName aUnitInternalName, boolean forTransaction) throws NamingException {
        // A transaction clone must keep its delta links, so both flags together are rejected.
        if (forgetAboutDeltaLinks && forTransaction) {
            throw new IllegalStateException("[XfsObject.deepClone] Illegal call with forgetAboutDeltaLinks == true and forTransaction == true.");
        }
        XfsObject theClone;

        try {
            // Object.clone gives a shallow copy; clone() in this class is overridden to throw, so
            // super.clone is used here.
            theClone = (XfsObject) super.clone();

        } catch (CloneNotSupportedException e) {
            throw new PcdRuntimeException("cannot clone XfsObject", e);
        }
        // The unit and the PlObject are copied so that changes to the clone do not reach the
        // original.
        if (unit != null) theClone.unit = unit.deepClone();
        // Observers are not taken over; the clone starts with none.
        theClone.xfsObservers = null;
        if (forgetAboutDeltaLinks) {
                 theClone.plObject = (plObject == null) ? null : (PlObject)theClone.plObject.cloneAndStackAttributes(forTransaction);
        } else {
            theClone.plObject = (plObject == null) ? null : (PlObject) theClone.plObject.clone(forTransaction);
        }

        // A transaction clone of a root refers to itself, so getUnitRootNode stops there; other
        // clones attach to aUnit and are marked not persistable.
        if (forTransaction) {
            if (isRootOfUnit) {
                theClone.setUnitRootNode(theClone);
            } else {
                theClone.setUnitRootNode(aUnit);
            }
        } else {
            theClone.setUnitRootNode(aUnit);
            theClone.setPersistable(false);
        }
        theClone.unitInternalName = aUnitInternalName;

        theClone.setAtomicName(this.getAtomicName());
        // null internal name: not in a unit, name taken from the PlObject; empty: unit root named
        // like the root; otherwise the root name plus the internal name.
        if (aUnitInternalName == null) {
            theClone.setName(null);
            theClone.isInnerPartOfUnit = false;
            theClone.isRootOfUnit = false;
        } else if (aUnitInternalName.isEmpty()) {
            theClone.setName(theClone.getUnitRootNode().getName());
            theClone.isInnerPartOfUnit = false;
            theClone.isRootOfUnit = true;
        } else {
            theClone.setName(theClone.getUnitRootNode().getName().pclone().addAllUnchecked(aUnitInternalName));
            theClone.isInnerPartOfUnit = true;
            theClone.isRootOfUnit = false;
        }

        // the ancestor list is only copied for clones without unit or within tree 1
        if ((null == aUnit || (aUnit.getTreeId() == 1))
                && ancestors instanceof ArrayList) {
            theClone.ancestors = ((ArrayList) ancestors).clone();
        }

        // take over the original locale of the unit root node
        if (theClone.getUnitRootNode() != null) {
        	Locale originalLocale = theClone.getUnitRootNode().plObject.getOriginalLocale();
        	theClone.plObject.setOriginalLocale(originalLocale, false);
        }

        if (forgetAboutDeltaLinks) {
            //forgetting about deltalinks
            theClone.isVisibleAsDeltalink = false;
            // Dropping delta links sets the state to 1; setDeltaLinkState persists only 3, 4 and
            // 5, so 1 stays in memory.
            theClone.setDeltaLinkState(null, 1);
        }
        return theClone;
    }

    /**
     * Converts PlAttributes to ModificationItems.
     */
    public final static ModificationItem[] getModItems(int mod_op, PlAttributes attrs) {
        if (attrs == null) return null;
        // The array has attrs.size() slots and one item per enumerated attribute, so both counts
        // must match; null attrs gives null, not an empty array.
        ModificationItem[] result = new ModificationItem[attrs.size()];

        int i = 0;
        Enumeration attributeEnum = attrs.getAll();

        while (attributeEnum.hasMoreElements()) {
            result[i++] = new ModificationItem(mod_op, (Attribute) attributeEnum.nextElement());
        }

        return result;
    }

    public void print() {
        messageOut("XfsObject: " + this.toString());
        messageOut("PlObject: " + plObject.toString());
        plObject.print();
    }

    protected void messageOut(String message) {
        System.out.println(message);
    }

    /**
     * Sets the full name of this object; the name is made read-only.
     */
    protected void setName(PcdName aPcdName) {
        // setReadOnly changes the passed name itself, not a copy.
        if (aPcdName != null) aPcdName.setReadOnly();
        fullName = aPcdName;
    }

    public PlObject getPlObject() {
        return plObject;
    }

    /**
     * Adds an ancestor name; a single name is stored directly,
     * more names are kept in an ArrayList.
     */
    protected final void addToAncestors(PcdName ancestor) {

        // Storage grows from null, to a single PcdName, to an ArrayList once there is a second
        // ancestor; duplicates are not filtered.
        if (ancestors == null) {
            ancestors = ancestor;
        } else {
            if (ancestors instanceof PcdName) {
                ArrayList al = new ArrayList();
                al.add(ancestors);
                ancestors = al;
            }
            ((ArrayList) ancestors).add(ancestor);
        }
    }

    /**
     * Checks whether the given name is among the stored ancestors.
     * There are three possible objects being stored:
     * (1) ArrayList, in case of more than one ancestor
     * (2) PcdName in case of one ancestor
     * (3) null, in case of no ancestor
     */
    protected boolean hasAncestor(TransactionHandle transactionHandle, PcdName ancestor) throws NamingException {
        if (ancestors == null) {
            return false;
        }
        // Must match the representations built by addToAncestors.
        if (ancestors instanceof PcdName) {
            return ancestors.equals(ancestor);
        } else // ArrayList
        {
            return ((ArrayList) ancestors).contains(ancestor);
        }
    }

    protected void setPersistable(boolean persistable) {
    	if (this.plObject == null) {
            throw new PcdRuntimeException("cannot execute setPersistable at object without PlObject");
        }
        this.plObject.setPersistable(persistable);
    }

    protected boolean isPersistable() {
    	if (this.plObject == null) {
            throw new PcdRuntimeException("cannot execute isPersistable at object without PlObject");
        }
        return this.plObject.isPersistable();
    }

    public final XfsObject cloneForTransaction() throws NamingException {
    	XfsObject clonedXfsObject = deepClone(null, null, false, unitInternalName, true); // no unit; no forgetAboutDeltaLinks; take object name; for transaction;
    	// If the unit timestamp moved past the clone's timestamp, the object changed during
    	// copying, so it is cloned once more; a second change is not checked.
    	if(this.getChangeTimestamp() > clonedXfsObject.getChangeTimestamp())
    	{
    		trace.message(3, PlFactory.getInstance().getTraceLocationWrite(),"Timestamp was change while cloning object for transaction. Url:",this.getName(),". re-cloning the object.");
    		// the timestamp changed while cloning, so clone again
    		clonedXfsObject=null;
    		clonedXfsObject=deepClone(null, null, false, unitInternalName, true);
    	}
		return clonedXfsObject;
    }

    
    /**
     * Gets the date of the last modification
     * @return last time of the modification,-1 if not set
     * @throws NamingException      */
    private final long getChangeTimestamp() throws NamingException {
    	// Only a unit root reads its LastChangedAt attribute; every other object, or a root
    	// without a value, gives -1.
    	if (this.isRootOfUnit()) {
    		Attribute timestamp =this.getUnitAttributes((TransactionHandle)null, true).get("com.sap.portal.pcd.unit.LastChangedAt");
    		if (timestamp != null && timestamp.size()>0)
    			return ((Date)timestamp.get()).getTime();
    	}
    	return -1;
    }

    public static void destroy() {
    }

    /**
     * cares about, maybe there is an object in transaction-cache
     */
    protected XfsObject getThisFromTransactionCache(TransactionHandle transactionHandle) throws PcdObjectInvalidatedException {
        XfsObject result = null;

        if (transactionHandle != null) {
            Object objectFromTransaction = transactionHandle.getFromCache(getTreeId(), getName(), atomicName);
            // change may have made the object invalid
            if (objectFromTransaction != null) {
                if (objectFromTransaction instanceof XfsObject) {
                    result = (XfsObject) objectFromTransaction;
                } else {
                    throw new PcdObjectInvalidatedException("Object is invalid, has been deleted in transaction cache: " +
                            getName().toString());
                }
            }
        }
        // With no transaction or no cached entry, this object itself is used.
        if (result == null) result = this;

        return result;
    }

    protected PlObject getUnitPlObject() {
        XfsObject myUnit = getUnitRootNode();
        if (myUnit == null) {
            return null;
        } else {
            return myUnit.getPlObject();
        }
    }

    /**
     * Obtains the unit time stamp for this object.
     *
     * @return Date the date of the last change of the object.
     */
    public Date getDateOfLastChange(TransactionHandle transactionHandle) throws NamingException {
        IPcdAttribute plattr;
        if (isPartOfUnit()) {
            plattr = (IPcdAttribute) getUnitRootNode().getUnitAttributes(transactionHandle, true).get("com.sap.portal.pcd.unit.LastChangedAt");
        } else {
            plattr = (IPcdAttribute) getUnitAttributes(transactionHandle, true).get("com.sap.portal.pcd.unit.LastChangedAt");
        }
        if (plattr == null)
        {
            // With no LastChangedAt attribute the epoch is returned, never null.
            return new Date(0);
        }
        return (Date) plattr.get();
    }

    protected void deletePlTreeRecursively(TransactionHandle transactionHandle) throws NamingException {
        plObject.destroy(transactionHandle, getUnitPlObject());
    }

    protected void setInnerPartOfUnit(boolean b) {
        isInnerPartOfUnit = b;
    }

    protected void setRootOfUnit(boolean b) {
        isRootOfUnit = b;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new UnsupportedOperationException("Method XfsObject.clone not implemented yet.");
    }

    /**
     * This method returns a string representation of the object: the default
     * <code>Object.toString()</code> result, followed by "|" and the PCD name.
     *
     * @return a never-null string identifying this object.
     */
    @Override
    public String toString() {
        String javaInfo = super.toString();
        String pcdInfo = getName().toString();
        StringBuilder sb = new StringBuilder(javaInfo.length() + pcdInfo.length() + 1);
        sb.append(javaInfo).append("|").append(pcdInfo);
        return sb.toString();
    }

    /**
     * Builds dependencies graph of this object by traversing it with a
     * BuildDependenciesGraphVisitor.
     */
    public void buildDependenciesGraph() {
        ILocation loc = config.getXfsNotifRegistrationLocation();
        if (trace.levelIsActive(4, loc)) trace.message(4, loc, "[XfsObject.buildDependenciesGraph()] is going to build dependency graph of ", this, "");

        IXfsVisitor visitor = new BuildDependenciesGraphVisitor();
        try {
            traverseSubtree(null, visitor, 2);
        } catch (NamingException e) { // no throwing of Exceptions allowed
            if (trace.levelIsActive(2, loc))
                trace.message(2, loc, "[XfsObject.buildDependenciesGraph()] Exception caught during traversal of object " + this + "#" + getName().toString() + " for registering unit headers dependencies: " + e.getMessage(), e);
        }
    }

}
