package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IDlModificationState;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.NestedUnitsException;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRelation;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.SubtreeNode;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.naming.ContextNotEmptyException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.ModificationItem;

/**
 * The fundamental container node class for Xfs tree nodes, without any admission control.
 */
public class XfsContext extends XfsObject {
    protected static final String ERROR_OBJECT_NOT_FOUND = "[Xfs] Object not found";

    protected static final String ERROR_OBJECT_EXISTS = "[Xfs] Object exists";

    // Debug: count how often we had to access the persistence directly
    public static int readFromPersistenceCounter = 0;

    protected IXfsList children;//NOPMD

    /*
     * Reference that points to the local XfsObject that should be used to write modifications to
     * if this XfsObject itself is not persistable.
     */
    protected XfsObject modifContext;

    // Defined relation anchor types
    public static final int RELATION_SOURCE = 1;

    // Defined relation anchor types
    public static final int RELATION_TARGET = 2;

    /**
     * Creates a context of the Xfs type context.
     * 
     * @param treeId
     * @param isRootOfUnit
     * @param parentUnit
     * @param aUnitInternalName
     * @param aSubtreeNode
     * @param suppressList
     * @throws NamingException
     */
    XfsContext(int treeId, boolean isRootOfUnit, XfsContext parentUnit, PcdName aUnitInternalName,
            SubtreeNode aSubtreeNode, boolean suppressList) throws NamingException {
        this(XFS_TYPE_CONTEXT, treeId, isRootOfUnit, parentUnit, aUnitInternalName,
                aSubtreeNode, suppressList);
    }

    /**
     * Creates a context of the given Xfs type.
     * 
     * @param aXfsType
     * @param treeId
     * @param isRootOfUnit
     * @param parentUnit
     * @param aUnitInternalName
     * @param aSubtreeNode
     * @param suppressList
     * @throws NamingException
     */
    XfsContext(byte aXfsType, int treeId, boolean isRootOfUnit, XfsContext parentUnit,
            PcdName aUnitInternalName, SubtreeNode aSubtreeNode, boolean suppressList)
            throws NamingException {
        super(aSubtreeNode.getObject(), aXfsType, treeId, isRootOfUnit, parentUnit,
                aUnitInternalName);
        // A suppressed list stays null; getChildList(true) creates it on demand when a child is
        // added.
        if (suppressList) {
            children = null;
        } else if (!isPartOfUnit()) {
            // optimization: no caching of the subcontext list for certain roots
            // TODO: Factor this out into a "hasNoChildren" method, do not hardcode the optimization
            // condition
            if ((((treeId == 2)
                    && (aSubtreeNode.getObject().getAtomicName().equals(""))
                    && (!GlConfiguration.getInstance().getPersRootCache()))
                    || ((treeId == 3)
                            && (aSubtreeNode.getObject().getAtomicName().equals(""))) || (aSubtreeNode
                    .getObject().getAttributes(0)
                    .get("com.sap.portal.pcd.gl.NoSubcontextCache") != null))) {
                trace
                        .message(
                                4,
                                Pcd.getInstance().getAdminLocation(),
                                "[XfsContext.<init>] ThinXfsList (No caching of subcontext list) used for ",
                                getName());
                children = new ThinXfsList((PlContext) aSubtreeNode.getObject());
            } else

                children = new XfsList(isPartOfUnit(), isPartOfUnit(),
                        ((PlContext) aSubtreeNode.getObject()).list(null), getMySortString());
        } else if (aSubtreeNode.hasChildren()) { // unit-internal SubtreeNode
            // Inside a unit the whole subtree comes with the SubtreeNode, so the child objects are
            // built eagerly and stored in the list.
            children = new XfsList(isPartOfUnit(), isPartOfUnit(), aSubtreeNode.list(),
                    getMySortString());
            buildSubtree(aSubtreeNode);
        } else {
            children = null;
        }
    }

    /**
     * Reads the sort string attribute of this object.
     * 
     * @return String the String to use for sorting, or null if there is none
     */
    private final String getMySortString() {
        // Any failure while reading the sort attribute is logged and yields null, so construction
        // never fails because of it.
        String result = null;
        try {
            Attribute sortAttr = plObject.getAttributes(0)
                    .get("com.sap.portal.pcd.gl.xfs.SortString");
            // Only the first value of the sort string attribute is used; a missing or empty
            // attribute means no stored order.
            if ((sortAttr != null) && (sortAttr.size() > 0))
                result = (String) sortAttr.get(0);
        } catch (Exception e) {
            trace
                    .severe(
                            Pcd.getInstance().getAdminLocation(),
                            "[XfsContext.<init>] Exception caught internally; this situation should be avoided for performance reasons; please report this message to SAP!",
                            e);
        }
        return result;
    }

    /* This constructor is used for setting up deltalinks' virtual trees. */
    XfsContext(TransactionHandle transactionHandle, XfsDeltaLink deltalink, XfsContext aUnit,
            PcdName aUnitInternalName) {
        // The deltalink's persistence object is cloned with clone(false) for the virtual tree, so
        // changes made there stay off the link's own object.
        super((PlObject) deltalink.dlGetPlObjectForCloning(transactionHandle).clone(false),
                XFS_TYPE_CONTEXT, deltalink.getTreeId(), deltalink.isRootOfUnit(), aUnit,
                aUnitInternalName);
    }

    // Creates a context without a backing persistence object.
    XfsContext(int aTreeId, boolean aIsRootOfUnit, XfsContext aUnit, PcdName aUnitInternalName) {
        super(null, XFS_TYPE_CONTEXT, aTreeId, aIsRootOfUnit, aUnit, aUnitInternalName);
    }

    /**
     * This builds the XfsObject for each child node and stores it in the list; it recurses through
     * the XfsContext constructor for deeper levels.
     */
    private final void buildSubtree(SubtreeNode aSubtreeNode) throws NamingException {
        Enumeration stnChildren = aSubtreeNode.getChildren();

        while (stnChildren.hasMoreElements()) {
            SubtreeNode stnChild = (SubtreeNode) stnChildren.nextElement();
            XfsObject xfsChild = getXfsChildFromPlChild(stnChild, false);
            getChildList(true).setChild(xfsChild.getAtomicName(), xfsChild);
        }
    }

    private PlContext getPlContext() {
        return (PlContext) plObject;
    }

    public final XfsObject lookup(TransactionHandle transactionHandle, PcdName name)
            throws IllegalAccessIntoUnitException, NamingException {
        XfsObject result = getExistingChild(transactionHandle, name);

        if (result == null) {
            throw new NamingException(ERROR_OBJECT_NOT_FOUND);
        }
        //Throw an exception in all cases where the object is unit-internal and should not be
        // returned.
        //The "reduced exception" reports the root of the unit the object belongs to.
        else if (isRootOfUnit() || !isPartOfUnit() && result.isInnerPartOfUnit()) {
            throw new IllegalAccessIntoUnitException(result.getUnitRootNode(),
                    result.getUnitRootNode().getName().pclone(), result);
        } else {
            return result;
        }
    }

    protected XfsObject lookupAtomicName(TransactionHandle transactionHandle, String atomicName)
            throws IllegalAccessIntoUnitException, NamingException {
        XfsObject result = getChildAtomicName(transactionHandle, atomicName, false);

        // A unit root never returns its children directly; the exception still carries the child
        // that was found.
        if (isRootOfUnit()) {
            throw new IllegalAccessIntoUnitException(this, getName().pclone(), result);
        } else {
            return result;
        }
    }

    /**
     * Returns the child object named by a {@link PcdName} value argument. In other words, the Xfs
     * domain model tree structure is being navigated iteratively using this method.
     * 
     * @param name
     *                 the {@link PcdName} value representing the name of the child object to be
     *                 returned
     * @return the child object identified by the {@link PcdName} value argument
     * @throws NamingException
     */
    public XfsObject getUnitInternalChild(TransactionHandle transactionHandle, PcdName name)
            throws NamingException {
        XfsObject result;
        // Every branch closes the name, or hands it on to a recursive call that closes it. In the
        // recursive branch the name shrinks by its first segment at each level.
        if (name.size() == 0) {
            name.close();
            return this;
        } else if (name.size() > 1) {
            String nameOfNextChild = (String) name.remove(0);
            // This uses the unit-internal lookup, so it fails with an exception when called on a
            // context outside a unit.
            XfsObject child = getChildAtomicName(nameOfNextChild);

            if (child instanceof XfsContext) {
                result = ((XfsContext) child).getUnitInternalChild(transactionHandle, name);
            } else {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        } else {
            result = getChildAtomicName(name.get(0));
            name.close();
        }
        return result;
    }

    /**
     * Like lookup, but a missing object or a non-context in the middle of the path yields null
     * instead of an exception.
     */
    public XfsObject getExistingChild(TransactionHandle transactionHandle, PcdName name)
            throws NamingException {
        XfsObject result;
        if (name.size() == 0) {
            name.close();
            return this;
        } else if (name.size() > 1) {
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getExistingChildAtomicName(transactionHandle, nameOfNextChild);

            if (child instanceof XfsContext) {
                result = ((XfsContext) child).getExistingChild(transactionHandle, name);
            } else {
                return null;
            }
        } else {
            result = getExistingChildAtomicName(transactionHandle, name.get(0));
            name.close();
        }
        return result;
    }

    /** This is the function to retrieve copy source from virtual part of a unit. This is used by copy, setSource  operations only.
     * 
     * @param transactionHandle
     * @param name - a name running into + part of unit. (last element of name)
     * @param insidePlusTree -- indicate if the PcdObject referenced by the name is currently childof +-tree. 
     * @return the copy source object
     */
    public XfsObject getValidCopySourceFromPlusRoot(TransactionHandle transactionHandle,
            PcdName name, boolean insidePlusTree) throws NamingException {

        // This follows the path down. The last element is valid only if the path went through the
        // Plus tree, or if this context or the element itself is in the added deltalink state.
        if (name.size() == 0) {
            throw new XfsNamingException(ERROR_OBJECT_NOT_FOUND);
        } else if (name.size() == 1) {
            XfsObject result = getChildAtomicName(name.get(0));
            if (!insidePlusTree && !this.deltaLinkStateIsAdded()
                    && !result.deltaLinkStateIsAdded()) {
                throw new XfsNamingException(ERROR_OBJECT_NOT_FOUND);
            }
            name.close();
            return result;
        } else {
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);
            try {
                XfsObject result = ((XfsContext) child).getValidCopySourceFromPlusRoot(
                        transactionHandle, name, insidePlusTree || this.deltaLinkStateIsAdded());
                return result;
            } catch (ClassCastException ex) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    /**
     * A null transaction with unitInternalOnly=true, so this works only on unit-internal contexts;
     * on others it throws.
     */
    public final XfsObject getChildAtomicName(String atomicChildName) throws NamingException {
        return getChildAtomicName(null, atomicChildName, true);
    }

    /**
     * Returns the child object whose name matches the argument.
     * 
     * @param atomicChildName
     *                 the requested child object's name
     * @return the child object whose name matches the argument
     * @param unitInternalOnly
     *                 should be set to true if the object needs to be unit-internal, false if
     *                 access beyond the unit boundaries is needed.
     * @throws NamingException
     */
    public final XfsObject getChildAtomicName(TransactionHandle transactionHandle,
            String atomicChildName, boolean unitInternalOnly) throws NamingException {
        XfsObject xfsChild = null;
        IXfsList clist = getChildList(false);//NOPMD, remark: performance: false means: do not
                                             // create the list if it is not present

        if (isPartOfUnit()) {
            if (clist == null) {
                throw new NameNotFoundException("Child not found: " + atomicChildName + " at "
                        + getName().toString());
            }
            // Normal case: unit-internal access.
            // There is the special case of unit-internal access to objects not cached here which is treated here:
            xfsChild = clist.getChild(atomicChildName);
            if (xfsChild == null) {
                if (!clist.hasChild(transactionHandle, atomicChildName)) {
                    throw new NameNotFoundException("Child not found: " + atomicChildName + " at "
                            + getName().toString());
                }
                ILocation loc = Pcd.getInstance().getAdminLocation();
                trace
                        .message(
                                3,
                                loc,
                                "[XfsContext.getChildAtomicName] Unit internal call needs to access the persistency: THIS SHOULD NEVER OCCUR!! Occured at \"",
                                getName(), "\" for child \"", atomicChildName, "\".");

                xfsChild = readXfsObjectFromPersistence(transactionHandle, atomicChildName);
                trace
                        .message(
                                3,
                                loc,
                                "[XfsContext.getChildAtomicName] Unit internal call ... was successful, child has type\"",
                                XfsObject.getXfsTypeString(xfsChild.xfsType), "\".");
                clist.setChild(atomicChildName, xfsChild);
            }
        } else {
            if (unitInternalOnly) {
                ILocation loc = Pcd.getInstance().getAdminLocation();
                trace
                        .message(
                                1,
                                loc,
                                "[XfsContext.getChildAtomicName] Object is not unit internal: THIS SHOULD NEVER OCCUR!! Occured at \"",
                                getName(), "\" for child \"", atomicChildName, "\".");
                throw new PcdNamingException(
                        "[XfsContext.getChildAtomicName] Object is not unit internal: THIS SHOULD NEVER OCCUR!! Occured at \""
                                + getName() + "\" for child \"" + atomicChildName + "\".");
            }
            // Normal case (non-unit-internal):
            // If there is an object in the transaction cache then get that,
            //  otherwise use the Xfs cache or go to persistence.
            Object objectFromTransaction = null;
            // The transaction cache takes precedence. A non-XfsObject entry under this name is
            // treated as a removed child and reported as not found.
            if (transactionHandle != null) {
                // 1. Look for XfsObject in the transaction cache.
                objectFromTransaction = transactionHandle.getFromCache(getTreeId(), getName(),
                        atomicChildName);

                if (objectFromTransaction != null) {
                    if (objectFromTransaction instanceof XfsObject) {
                        xfsChild = (XfsObject) objectFromTransaction;
                    } else {
                        throw new NameNotFoundException("Child not found: " + atomicChildName
                                + " at " + getName().toString());
                    }
                }
            }
            if (xfsChild == null) {
                // 2. Nothing found in the transaction; the child list has to know the child.
                if (clist == null || !clist.hasChild(transactionHandle, atomicChildName)) {
                    throw new NameNotFoundException("Child not found: " + atomicChildName + " at "
                            + getName().toString());
                }
                // 3. The child list has a child with that name.
                synchronized (clist.getChildNameInstanceForSynchronization(atomicChildName)) {
                    // 3.1 Look for the object in the Xfs-Cache
                    xfsChild = xfsFactory.getXfsObjectFromCache(getTreeId(), getName(),
                            atomicChildName);
                    if (xfsChild == null) {
                        // 3.2 Not found in cache, so go to persistence
                        xfsChild = readXfsObjectFromPersistence(transactionHandle, atomicChildName);
                        // 3.3 Store it to the Xfs cache, but look for a cached one again in case
                        // there was a collision
                        xfsChild = xfsFactory.putXfsObjectIntoCache(getTreeId(),
                                getName(), atomicChildName, xfsChild);
                    }
                } // of sync
            }
        }

        return xfsChild;

    }

    /** Looks for the object. Returns null if there is no such child. */
    public XfsObject getExistingChildAtomicName(TransactionHandle transactionHandle,
            String atomicChildName) throws NamingException {
        XfsObject xfsChild = null;
        IXfsList clist = getChildList(false);//NOPMD, remark: performance: false means: do not
                                             // create the list if it is not present

        if (isPartOfUnit()) {
            if (clist == null) {
                return null;
            }
            // Normal case: unit-internal access.
            // There is the special case of unit-internal access to objects not cached here which is treated here:
            xfsChild = clist.getChild(atomicChildName);
            if (xfsChild == null) {
                if (!clist.hasChild(transactionHandle, atomicChildName)) {
                    return null;
                }
                ILocation loc = Pcd.getInstance().getAdminLocation();
                trace
                        .message(
                                3,
                                loc,
                                "[XfsContext.getExistingChildAtomicName] Unit internal call needs to access the persistency: THIS SHOULD NEVER OCCUR!! Occured at \"",
                                getName(), "\" for child \"", atomicChildName, "\".");
                xfsChild = readXfsObjectFromPersistence(transactionHandle, atomicChildName);
                trace
                        .message(
                                3,
                                loc,
                                "[XfsContext.getExistingChildAtomicName] Unit internal call ... was successful, child has type\"",
                                XfsObject.getXfsTypeString(xfsChild.xfsType), "\".");
                clist.setChild(atomicChildName, xfsChild);
            }
        } else {
            // non-unit internal call: check transaction cache first.
            Object objectFromTransaction = null;
            if (transactionHandle != null) {
                // 1. Look for XfsObject in the transaction cache.
                objectFromTransaction = transactionHandle.getFromCache(getTreeId(), getName(),
                        atomicChildName);

                // A non-XfsObject entry in the transaction cache leaves xfsChild null, and the
                // condition below skips the list, so a child removed in the transaction yields
                // null.
                if (objectFromTransaction != null) {
                    if (objectFromTransaction instanceof XfsObject) {
                        xfsChild = (XfsObject) objectFromTransaction;
                    }
                }
            }
            if (objectFromTransaction == null) {
                if (clist == null || !clist.hasChild(transactionHandle, atomicChildName)) {
                    return null;
                }
                // 1. Look for the object in the Xfs-Cache
                synchronized (clist.getChildNameInstanceForSynchronization(atomicChildName)) {
                    xfsChild = xfsFactory.getXfsObjectFromCache(getTreeId(), getName(),
                            atomicChildName);
                    if (xfsChild == null) {
                        // 2. Not found in cache, so go to persistence
                        xfsChild = readXfsObjectFromPersistence(transactionHandle, atomicChildName);
                        // 3. Store it to the Xfs cache, but look for a cached one again in case
                        // there was a collision
                        xfsChild = xfsFactory.putXfsObjectIntoCache(getTreeId(), getName(),
                                atomicChildName, xfsChild);
                    }
                }
            }
        }
        return xfsChild;
    }

    private XfsObject readXfsObjectFromPersistence(TransactionHandle transactionHandle,
            String atomicName) throws NamingException {
        XfsObject.trace
                .message(
                        3,
                        XfsObject.trace.getLocation("Gl.Xfs.Cache.Optimizer"),
                        "Persistence access for ", getName(), "/", atomicName);
        // This is a plain static counter updated without synchronization, so under concurrency it
        // only gives an approximate count.
        readFromPersistenceCounter++;
        XfsObject result;
        try {
            SubtreeNode stn = ((PlContext) plObject).lookupSubtreeNode(transactionHandle,
                    atomicName); //NOPMD
            result = getXfsChildFromPlChild(stn, false);
        } catch (PlException ple) {
            NameNotFoundException nnfe = new NameNotFoundException("Cannot read object; parent="
                    + getName().toString() + ", atomic name=" + atomicName);
            nnfe.appendRemainingComponent(atomicName);
            nnfe.setRootCause(ple);
            throw nnfe;
        } catch (SQLException e) {
            throw new PcdRuntimeException("unexpected SQLException when reading from persistence",
                    e);
        }
        return result;
    }

    /**
     * This decides whether a new child becomes the root of its own unit. A null class is rejected
     * because the class comparisons below would throw anyway.
     */
    private boolean checkUnitForChild(String childAtomicName, String childObjectClass) {
        if (childObjectClass == null) {
            throw new IllegalArgumentException(
                    "[XfsContext.checkUnitForChild] object class is null");
        }
        // This is the alias exception for personalization: contexts directly below the root of
        // the personalization tree become units.
        if (getTreeId() == 2
                && childObjectClass.equals("com.sap.portal.pcd.gl.GlContext")
                && (getAtomicName().length() == 0 &&

                // Exception for the update list and the cleanup queue
                !(childAtomicName
                        .equals(PcdPersObjectFactory.PERSONALIZATION_UPDATE) || childAtomicName
                        .equals("com.sap.portal.pcd.gl.NonUnitPersCleanupQueue")))
                ) {
            return true;
        } else {
            // Outside units, any object that is not a context, relation, object class or link ref
            // becomes its own unit; inside a unit nothing does.
            return !isPartOfUnit()
                    && !(childObjectClass.equals("com.sap.portal.pcd.gl.GlContext")
                            || childObjectClass
                                    .equals("com.sap.portal.pcd.gl.GlRelation") || childObjectClass
                            .equals("com.sap.portal.pcd.gl.ObjectClass") || childObjectClass
                            .equals("com.sap.portal.pcd.gl.GlLinkRef"));
        }
    }

    private XfsObject getXfsChildFromPlChild(SubtreeNode aSubtreeNode, boolean suppressList)
            throws NamingException {
        XfsObject xfsChild;
        PlObject plChild = aSubtreeNode.getObject();
        byte childXfsType = plChild.getXfsType();
        boolean childIsRootOfUnit = plChild.isSubtreeSegmentRoot();
        PcdName childUnitInternalName;
        // Nested units are rejected when a child is built from persistence as well as when it is
        // created.
        if (isPartOfUnit() && childIsRootOfUnit) {
            NestedUnitsException ne = new NestedUnitsException();

            ne.setInnerUnit(plChild.getName().toString());
            ne.setOuterUnit(getUnitRootNode().getName().toString());
            throw ne;
        }
        // child is either unit root or lies below unit root, so determine its internal name:
        if (unitInternalName == null) {
            //parent is out of unit: child is root of new unit?
            if (childIsRootOfUnit) {
                childUnitInternalName = new PcdName();
            } else {
                childUnitInternalName = null;
            }
        } else {
            // The child's unit-internal name is the parent's one extended by the child's atomic name.
            childUnitInternalName = unitInternalName.pclone();
            childUnitInternalName.addUnchecked(plChild.getAtomicName());
        }
        // Types 1 to 4 map to context, relation, deltalink and link ref; any other value from
        // persistence is rejected.
        if (childXfsType == XFS_TYPE_CONTEXT) {
            xfsChild = new XfsContext(getTreeId(), childIsRootOfUnit,
                    (XfsContext) getUnitRootNode(), childUnitInternalName, aSubtreeNode,
                    suppressList);
        } else if (childXfsType == XFS_TYPE_RELATION) {
            xfsChild = new XfsRelation(getTreeId(), childIsRootOfUnit,
                    (XfsContext) getUnitRootNode(), childUnitInternalName, aSubtreeNode,
                    suppressList);
        } else if (childXfsType == XFS_TYPE_DELTALINK) {
            xfsChild = new XfsDeltaLink(getTreeId(), childIsRootOfUnit,
                    (XfsContext) getUnitRootNode(), childUnitInternalName, aSubtreeNode,
                    suppressList);
        } else if (childXfsType == XFS_TYPE_LINKREF) {
            xfsChild = new XfsLinkRef((PlRelation) plChild, getTreeId(), childIsRootOfUnit,
                    (XfsContext) getUnitRootNode(), childUnitInternalName);
        } else {
            throw new XfsNamingException(
                    "Unknown object type found in XfsContext.getXfsChildFromPlChild");
        }
        return xfsChild;
    }

    /**
     * Lists a range of the contents of the context specified by a PcdName value.
     * 
     * @param name
     *                 the path to the context to be listed
     * @return the contents of this folder
     * @throws NamingException
     */
    public XfsEnumeration list(TransactionHandle transactionHandle, PcdName name, int fromIndex,
            int toIndex) throws NamingException {
        // For an empty path, this context is listed; for a single name, that child must be a
        // context, otherwise the lookup reports not found.
        switch (name.size()) {
        case 0:
            name.close();
            return list(transactionHandle, fromIndex, toIndex);
        case 1:
            try {
                XfsEnumeration result = ((XfsContext) getChildAtomicName(name.get(0))).list(
                        transactionHandle, fromIndex, toIndex);
                name.close();
                return result;
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        default: {
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);

            try {
                return ((XfsContext) child).list(transactionHandle, name, fromIndex, toIndex);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
        }
    }

    /**
     * Lists the contents of the context specified by a PcdName value. The returned list is
     * never cloned.
     * 
     * @param name
     *                 the path to the context to be listed
     * @return the contents of this folder
     * @throws NamingException
     */
    public XfsEnumeration list(TransactionHandle transactionHandle, PcdName name)
            throws NamingException {
        switch (name.size()) {
        case 0:
            name.close();
            return list(transactionHandle, false);
        case 1:
            try {
                // This returns the child's live list without cloning; callers must not modify it.
                return ((XfsContext) getChildAtomicName(name.get(0))).list(transactionHandle, false);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            } finally {
                name.close();
            }
        default: {
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);

            try {
                return ((XfsContext) child).list(transactionHandle, name);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
        }
    }

    /** List the contents of this list. */
    public XfsEnumeration list(TransactionHandle transactionHandle, boolean clone)
            throws NamingException {
        IXfsList clist = getChildList(false);//NOPMD, remark: performance: false means: do not
                                             // create the list if it is not present
        if (clist == null) {
            // A context without a child list lists as empty rather than failing.
            return new XfsEnumeration(new ArrayList(), XfsEnumeration.TYPE_LIST);
        }
        if (clone) {
            // Cloning gives a snapshot that stays stable while the caller deletes children during
            // the iteration.
            return new XfsEnumeration((List) clist.getOrderedEntries(transactionHandle).clone(), XfsEnumeration.TYPE_LIST);
        }
        return new XfsEnumeration(clist.getOrderedEntries(transactionHandle), XfsEnumeration.TYPE_LIST);
    }

    /**
     * Lists a range of the contents of this context.
     * 
     * @param aFromIndex
     *                 the begin index
     * @param aToIndex
     *                 the end index
     * @return the entries of the given range
     * @throws NamingException
     */
    public XfsEnumeration list(TransactionHandle transactionHandle, int aFromIndex, int aToIndex)
            throws NamingException {
        IXfsList clist = getChildList(false);//NOPMD, remark: performance: false means: do not
                                             // create the list if it is not present
        if (clist == null) {
            // For a missing list, an empty range 0..0 is returned regardless of the requested
            // bounds.
            return new XfsEnumeration(new ArrayList(), XfsEnumeration.TYPE_LIST, 0, 0);
        }
        return new XfsEnumeration(clist.getOrderedEntries(transactionHandle), XfsEnumeration.TYPE_LIST, aFromIndex,
                aToIndex);
    }

    /**
     * Finds out how many entries, i.e. objects are located in a subcontext.
     * 
     * Parameters: name, the pcdname of the subcontext. Returns: The number of direct subcontext of
     * the context reachable via the name parameter.
     * 
     * @param name
     *                 the path to the subcontext
     */
    public int listSize(TransactionHandle transactionHandle, PcdName name) throws NamingException {
        switch (name.size()) {
        case 0:
            name.close();
            return listSize(transactionHandle);
        default: {
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);

            try {
                return ((XfsContext) child).listSize(transactionHandle, name);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
        }
    }

    /**
     * Finds out how many entries, i.e. objects are located in the list of direct subobjects of this
     * XfsContext.
     * 
     * Returns: The number of direct subobjects.
     * 
     */
    public int listSize(TransactionHandle transactionHandle) throws NamingException {
        // The list is not created here; a missing list counts as zero children.
        IXfsList clist = getChildList(false);
        if (clist == null) {
            return 0;
        }
        return clist.size(transactionHandle);
    }

    /**
     * Creates a subcontext with a given name on the current object.
     * 
     * @param name
     *                 The context name
     * @param objectClass
     *                 The context object type
     * @param plAttributes
     *                 The context attributes
     * @param position
     *                 Determines the place in the list to create it
     * @param notify
     *                 defines whether events should be registered with the transaction handle.
     *                 Default is true ( for external calls ). Should be set to false for internal
     *                 calls like system initialisation etc.
     * @param initiatingMethod
     *                 Defines who initiated the context creation. This is null for external calls
     *                 and can be used to track down the origin of an event deliver. Especificaly
     *                 initiatingMethod == InitiatingMethod.WITHDRAWMODIFICATIONS is used by the
     *                 DL
     * @return the newly created object
     * @throws NamingException
     */
    public XfsContext createSubcontext(TransactionHandle transactionHandle, PcdName name,
            String objectClass, PlAttributes plAttributes, int position, boolean notify,
            IXfs.InitiatingMethod initiatingMethod) throws NamingException {
        return (XfsContext) createChild(transactionHandle, name, XFS_TYPE_CONTEXT,
                objectClass, plAttributes, position, null, null, notify, initiatingMethod);
    }

    /**
     * Create a deltalink.
     * 
     * @param name
     *                 The name
     * @param plAttributes
     *                 The deltalink attributes
     * @param target
     *                 The anchor description of this XfsDeltaLinks target.
     * @param position
     *                 Determines the place in the list to create it
     * @param notify
     *                 defines whether events should be registered with the transaction handle.
     *                 Default is true ( for external calls ). Should be set to false for internal
     *                 calls like system initialisation etc.
     * @param initiatingMethod
     *                 Defines who initiated the deltalink creation. This is null for external calls
     *                 and can be used to track down the origin of an event deliver. Especificaly
     *                 initiatingMethod == InitiatingMethod.WITHDRAWMODIFICATIONS is used by the
     *                 DL
     * @return the newly created object
     * @throws NamingException
     */
    public XfsDeltaLink createDeltaLink(TransactionHandle transactionHandle, PcdName name,
            PlAttributes plAttributes, RelationAnchor target, int position, boolean notify,
            IXfs.InitiatingMethod initiatingMethod) throws NamingException {

        // Determine the objectClass of the target:
        String childClass = XfsDeltaLink.dlValidateTargetAndGetObjectClass(transactionHandle,
                target);
        return (XfsDeltaLink) createChild(transactionHandle, name, XFS_TYPE_DELTALINK,
                childClass, plAttributes, position, null, target, notify, initiatingMethod);
    }

    /**
     * Creates a subrelation with a given name on the current object.
     * 
     * @param name
     *                 The relation name
     * @param objectClass
     *                 The relation object type
     * @param plAttributes
     *                 The relation attributes
     * @param source
     *                 The source anchor
     * @param target
     *                 The target anchor
     * @param position
     *                 Determines the place in the list to create it
     * @param notify
     *                 defines whether events should be registered with the transaction handle.
     *                 Default is true ( for external calls ). Should be set to false for internal
     *                 calls like system initialisation etc.
     * @param initiatingMethod
     *                 Defines who initiated the relation creation. This is null for external calls
     *                 and can be used to track down the origin of an event deliver. Especificaly
     *                 initiatingMethod == InitiatingMethod.WITHDRAWMODIFICATIONS is used by the
     *                 DL
     * @return the newly created object
     * @throws NamingException
     */
    public XfsRelation createRelation(TransactionHandle transactionHandle, PcdName name,
            String objectClass, PlAttributes plAttributes, int position, RelationAnchor source,
            RelationAnchor target, boolean notify, IXfs.InitiatingMethod initiatingMethod)
            throws NamingException {
        return (XfsRelation) createChild(transactionHandle, name, XFS_TYPE_RELATION,
                objectClass, plAttributes, position, source, target, notify, initiatingMethod);
    }

    /**
     * Creates a link with a given name on the current object.
     * 
     * @param name
     *                 The link name
     * @param plAttributes
     *                 The relation attributes
     * @param linkTarget
     *                 The anchor of the link target
     * @param position
     *                 Determines the place in the list to create it
     * @param notify
     *                 defines whether events should be registered with the transaction handle.
     *                 Default is true ( for external calls ). Should be set to false for internal
     *                 calls like system initialisation etc.
     * @param initiatingMethod
     *                 Defines who initiated the linkref creation. This is null for external calls
     *                 and can be used to track down the origin of an event deliver. Especificaly
     *                 initiatingMethod == InitiatingMethod.WITHDRAWMODIFICATIONS is used by the
     *                 DL
     * @return the newly created object
     * @throws NamingException
     */
    public XfsLinkRef createLinkRef(TransactionHandle transactionHandle, PcdName name,
            PlAttributes plAttributes, RelationAnchor linkTarget, int position, boolean notify,
            IXfs.InitiatingMethod initiatingMethod) throws NamingException {
        return (XfsLinkRef) createChild(transactionHandle, name, XFS_TYPE_LINKREF,
                "com.sap.portal.pcd.gl.GlLinkRef", plAttributes, position, null,
                linkTarget, notify, initiatingMethod);
    }

    /**
     * Creates a child with the given name below this context. <br>
     * <br>
     * ATTENTION: If notify = true, then for every newly created object an event is registered back
     * to ALL added xfsObservers. <br>
     * If a whole subtree with thousands of objects is created one should set notify=false. By this
     * attribute every object creation event is ignored by the observers (except activation - the
     * xfsobject is added to the transaction). After creating the subcontext one should fire the
     * "fireEvent" method for a parent xfsobject.
     * 
     * @return the new child, or null if this is the root of a unit
     * @throws NamingException
     */
    public XfsObject createChild(TransactionHandle transactionHandle, PcdName name, byte childType,
            String childClass, PlAttributes plAttributes, int position, RelationAnchor source,
            RelationAnchor target, boolean notify, IXfs.InitiatingMethod initiatingMethod)
            throws NamingException {
        // Multi-segment paths walk down through existing contexts. Only the last segment is
        // created, and intermediate folders must already exist.
        if (name.size() > 1) {
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);

            try {
                return ((XfsContext) child).createChild(transactionHandle, name, childType,
                        childClass, plAttributes, position, source, target, notify,
                        initiatingMethod);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        } else {
            XfsObject newChild = createChildAtomicName(transactionHandle, name.get(0), childType,
                    childClass, plAttributes, position, source, target, notify, initiatingMethod);

            name.close();
            // A unit root hides its new child from the caller by returning null; the child is
            // still created.
            return (isRootOfUnit()) ? (XfsContext) null : newChild;
        }
    }

    public final synchronized XfsObject createChildAtomicName(TransactionHandle transactionHandle,
            String atomicChildName, byte childType, String childClass,
            PlAttributes plAttributes, int position, RelationAnchor source, RelationAnchor target,
            boolean notify, IXfs.InitiatingMethod initiatingMethod) throws NamingException {
        // The given attributes become the replace set; the added and removed sets are empty.
        XfsObject result = createChildAndNotifyAtomicName(transactionHandle, atomicChildName,
                childType, childClass, new PlAttributes[] { plAttributes, null, null }, position,
                source, target, notify, initiatingMethod);

        return result;
    }

    public final synchronized XfsObject createChildAndNotifyAtomicName(
            TransactionHandle transactionHandle, String atomicChildName, byte childType,
            String childClass, PlAttributes[] plAttributesArray, int position,
            RelationAnchor source, RelationAnchor target, boolean notify,
            IXfs.InitiatingMethod initiatingMethod) throws NamingException {
        return createChildAndNotifyAtomicName(transactionHandle, atomicChildName, childType,
                childClass, plAttributesArray, position, source, target, notify, initiatingMethod,
                true);
    }

    /**
     * Creates a child with the given name on this context. <br>
     * <br>
     * ATTENTION: If notify = true, then for every newly created object an event is registered back
     * to ALL added xfsObservers. <br>
     * If a whole subtree with thousands of objects is created one should set notify=false. By this
     * attribute every object creation event is ignored by the observers (except activation - the
     * xfsobject is added to the transaction). After creating the subcontext one should fire the
     * "fireEvent" method for a parent xfsobject.
     * 
     * @throws NamingException
     */

    public final synchronized XfsObject createChildAndNotifyAtomicName(
            TransactionHandle transactionHandle, String atomicChildName, byte childType,
            String childClass, PlAttributes[] plAttributesArray, int position,
            RelationAnchor source, RelationAnchor target, boolean notify,
            IXfs.InitiatingMethod initiatingMethod, boolean adaptSorting) throws NamingException {

        XfsObject child = null;
        // Whether the child becomes its own unit is decided before anything is written, so a
        // nested unit can be rejected before the database is touched.
        boolean asUnit = checkUnitForChild(atomicChildName, childClass);

        try {
            PlFactory factory = PlFactory.getInstance();

            SubtreeNode stn = null;
            SubtreeNode node;
            boolean suppressList;
            try {

                stn = createChildOnPersistence(transactionHandle, atomicChildName, childType,
                        childClass, plAttributesArray, source, target, asUnit);

                node = stn;
                // the child list of a deltalink is built, for all other types it is suppressed
                suppressList = (childType != XFS_TYPE_DELTALINK);
            } catch (SQLException e) {
                // A constraint violation from the database means a sibling with this atomic name
                // already exists; it is reported as a naming error rather than a runtime failure.
                if (factory.isConstraintViolation(e)) {
                    throw new PcdNamingException("Name already bound.", e);
                } else {
                    throw new PlRuntimeException(e);
                }
            }
            child = getXfsChildFromPlChild(node, suppressList);

            // The name is put into the child list only after the persistence object exists, so a
            // failed database create leaves the list unchanged.
            child = putToChildren(transactionHandle, atomicChildName, child, childClass, position,
                    adaptSorting, notify);//NOPMD dirty pattern ok
            //newly created objects are added to the transaction
            if (!child.isInnerPartOfUnit()) { //don't add if this is an unit internal addition...
                if (transactionHandle != null) {
                    transactionHandle.putIntoCache(child); //NOPMD
                }
            }

        } finally {
            //events are registered even if the creation fails
            if (notify) {
                if (!isPartOfUnit()) {
                    // Thin lists do not cache child names, so no CHILD_ADDED event is registered
                    // for them. This line dereferences children without a null check, and the
                    // notify path relies on children being set, which putToChildren does through
                    // getChildList(true).
                    if (!children.isThinList()) {
                        transactionHandle.registerEvent(this, XfsOperation.CHILD_ADDED,
                                childClass, atomicChildName, initiatingMethod);
                    }
                }
                if (child != null) {
                    transactionHandle.registerEvent(child, XfsOperation.NODE_ADDED, childClass,
                            null, initiatingMethod);

                }
            }
        }

        // A plain child added inside a unit changes the unit's content, so the observers of the
        // unit root are informed once creation has succeeded.
        if (asUnit == false && isPartOfUnit()) {
            // inform the observers of the unit the new child belongs to
            getUnitRootNode().informXfsObservers(transactionHandle, null);
        }

        return child;
    }

    protected void adaptSortAttribute(TransactionHandle transactionHandle, boolean adaptSorting,
            boolean notify) {
        // With adaptSorting off, the stored sort string is not updated, so the order persisted for
        // the list may lag behind the order in memory.
        if (adaptSorting == false) {
            return;
        }
        // Store the sort string of the child list
        try {
            String newSortString = getChildList(true).getSortString();
            if (newSortString != null) {
                // Persistable objects store the order themselves; non-persistable ones write it as
                // ModifSortString on modifContext, and without one it is not stored at all.
                if (isPersistable()) {
                    PlAttributes attrs = new PlAttributes();
                    attrs.put("com.sap.portal.pcd.gl.xfs.SortString", newSortString,
                            PcdAttributeValueType.STRING);
                    modifyAttributes(transactionHandle, getModItems(
                            2, attrs), notify);
                } else if (modifContext != null) {
                    PlAttributes attrs = new PlAttributes();
                    attrs.put("com.sap.portal.pcd.gl.xfs.ModifSortString", newSortString,
                            PcdAttributeValueType.STRING);
                    modifContext.modifyAttributes(transactionHandle, getModItems(
                            2, attrs), notify);
                }
            }
        } catch (NamingException e) {
            trace.severe(Pcd.getInstance().getAdminLocation(),
                    "[XfsList.save] Failed due to naming exception: ", e);
        }
    }

    private XfsObject putToChildren(TransactionHandle transactionHandle, String atomicChildName,
            XfsObject child, String childClass, int position, boolean adaptSorting, boolean notify) {
        IXfsList clist = getChildList(true);

        // Synchronized on the child list so that the name insertion and the sort-string write
        // happen as one step; a concurrent insert between them would persist a sort string that
        // misses a name.
        synchronized (clist) { //esp. the sortstring has to be modified in a nonclashing fashion...

            // The name and class always go into the list, but the XfsObject itself is stored only
            // for unit-internal parents; outside units children are resolved through the
            // transaction cache, the Xfs cache or persistence.
            clist.putNameAt(atomicChildName, childClass, position);
            // save the new sort value
            adaptSortAttribute(transactionHandle, adaptSorting, notify);

            // Only unit-internal children are kept in the child list
            if (this.isPartOfUnit()) {
                // Outside a unit the child object is not kept here, so a later lookup goes through
                // getChildAtomicName and reads it from a cache or the database.
                clist.setChild(atomicChildName, child);
            }
            return child;
        }
    }

    /**
     * This changes only the in-memory list and the sort attribute; the persistence object is
     * destroyed by the caller.
     */
    private synchronized void removeFromChildren(TransactionHandle transactionHandle,
            String atomicChildName, boolean adaptSorting) {
        IXfsList clist = getChildList(true);

        synchronized (clist) {
            clist.removeChild(atomicChildName);

            // save the new sortstring
            adaptSortAttribute(transactionHandle, adaptSorting, false);
        }
    }

    // Creates the child on the persistence and returns its subtree node
    private SubtreeNode createChildOnPersistence(TransactionHandle transactionHandle,
            String atomicChildName, byte childType, String childClass,
            PlAttributes[] plAttributesArray, RelationAnchor source, RelationAnchor target,
            boolean asUnit) throws NamingException, SQLException {

        // Units may not nest, so a unit child under a unit-internal parent is rejected before any
        // persistence call.
        if (isPartOfUnit() && (asUnit == true)) {
            NestedUnitsException ne = new NestedUnitsException();

            ne.setInnerUnit(getName().pclone().add(atomicChildName).toString());
            ne.setOuterUnit(getUnitRootNode().getName().toString());
            throw ne;
        }

        // Slot 0 holds the replace attributes, slot 1 the added and slot 2 the removed attributes.
        // Each is deep-cloned so that extracting the unit attributes does not alter the caller's
        // objects.
        PlAttributes[] createAttrs = new PlAttributes[3];//NOPMD
        if (plAttributesArray != null) {
            if ((plAttributesArray.length > 0) && (plAttributesArray[0] != null)) {
                createAttrs[0] = plAttributesArray[0].deepClone();
            } else {
                // Slot 0 is never left null when an array is passed, because unit attribute
                // extraction and the deltalink Modif bone read it.
                createAttrs[0] = new PlAttributes();
            }
            if ((plAttributesArray.length >= 2) && (plAttributesArray[1] != null)) {
                createAttrs[1] = plAttributesArray[1].deepClone();
            }
            if ((plAttributesArray.length >= 3) && (plAttributesArray[2] != null)) {
                createAttrs[2] = plAttributesArray[2].deepClone();
            }
        }

        PlAttributes unitAttrs = null;
        // Attributes whose ids start with "com.sap.portal.pcd.unit." are moved out of slot 0 and
        // passed separately as unit attributes.
        if (createAttrs[0] != null && createAttrs[0].size() != 0) {
            unitAttrs = extractUnitAttributes(createAttrs[0]);
        }

        SubtreeNode stn;
        try {
            PlObject plUnitHeaderObj = null;
            XfsObject myUnit = getUnitRootNode();
            if (myUnit != null) {
                plUnitHeaderObj = myUnit.getPlObject();
            }

            if (childType == XFS_TYPE_CONTEXT) {
                PlContext plChild = getPlContext().createSubcontext(transactionHandle, atomicChildName,
                        (byte) 1, childClass, createAttrs, unitAttrs, asUnit, plUnitHeaderObj);
                stn = new SubtreeNode(plChild);

            } else if (childType == XFS_TYPE_RELATION) {
                PlRelation plChild = getPlContext().createRelation(transactionHandle, atomicChildName,
                        (byte) 2, childClass, createAttrs, unitAttrs, asUnit, plUnitHeaderObj);
                // Source and target are set only when given; a null anchor leaves that side of the
                // relation unset.
                if (source != null) {
                    XfsRelation.setSourceSoft(transactionHandle, plChild, source, getUnitPlObject());
                }
                if (target != null) {
                    XfsRelation.setTargetSoft(transactionHandle, plChild, target, getUnitPlObject());
                }
                stn = new SubtreeNode(plChild);

            } else if (childType == XFS_TYPE_LINKREF) {
                PlRelation plChild = getPlContext().createRelation(transactionHandle, atomicChildName,
                        (byte) 4, childClass, createAttrs, unitAttrs, asUnit, plUnitHeaderObj);
                if (target != null) {
                    XfsLinkRef.setTarget(transactionHandle, plChild, target, getName().pclone().padd(atomicChildName), getUnitPlObject());
                }
                stn = new SubtreeNode(plChild);

            } else if (childType == XFS_TYPE_DELTALINK) {
                // A deltalink is created with replace attributes only; the added and removed sets
                // do not apply to the link object itself.
                createAttrs[2] = null;
                createAttrs[1] = null;
                PlRelation plChild = getPlContext().createRelation(transactionHandle, atomicChildName,
                        (byte) 3, childClass, createAttrs, unitAttrs, asUnit, plUnitHeaderObj);

                stn = new SubtreeNode(plChild);

                // create the fixed pattern deltalink-trees which contain the
                // ...dl.Plus and ...dl.Modif subcontexts
                stn.addChild(new SubtreeNode(plChild.createSubcontext(transactionHandle,
                        "com.sap.portal.pcd.gl.xfs.dl.Modif", (byte) 1, "com.sap.portal.pcd.gl.GlContext",
                        new PlAttributes[] { createAttrs[0].deepClone(), null, null }, null, false, plUnitHeaderObj)));
                stn.addChild(new SubtreeNode(plChild.createSubcontext(transactionHandle,
                        "com.sap.portal.pcd.gl.xfs.dl.Plus", (byte) 1, "com.sap.portal.pcd.gl.GlContext",
                        new PlAttributes[] { new PlAttributes(), null, null }, null, false, plUnitHeaderObj)));
                if (target != null) {
                    XfsRelation.setTargetSoft(transactionHandle, plChild, target, getUnitPlObject());
                }
            } else {
                throw new XfsNamingException(
                        "Unknown object type found in XfsContext.createChild");
            }
        } catch (PlException e) {
            throw new XfsNamingException(
                    "[XfsContext.createChildOnPersistence] Failed to create the child on the database. ",
                    e);
        }
        return stn;
    }

    /**
     * This strips the unit attributes from attrs in place and returns them. For example, {a,
     * com.sap.portal.pcd.unit.x} leaves {a} in attrs and returns {com.sap.portal.pcd.unit.x}.
     */
    private PlAttributes extractUnitAttributes(PlAttributes attrs) {
        PlAttributes unitAttrs = new PlAttributes();

        // Extract the unit attributes from the attributes supplied with the create
        // Note: attributes whose ids start with "com.sap.portal.pcd.unit." are unit attributes

        Enumeration attributeEnum = attrs.getAll();
        while (attributeEnum.hasMoreElements()) {
            IPcdAttribute attr = (IPcdAttribute) attributeEnum.nextElement();
            if (attr.getID().startsWith("com.sap.portal.pcd.unit.")) {
                unitAttrs.put(attr);
            }
        }

        // Remove all unit attributes from the original attribute list
        Enumeration unitAttrIdEnum = unitAttrs.getIDs();
        while (unitAttrIdEnum.hasMoreElements()) {
            String unitAttrName = (String) unitAttrIdEnum.nextElement();
            attrs.remove(unitAttrName);
        }
        return unitAttrs;
    }

    /**
     * Destroys a child object no matter what type that object has. <br>
     * ATTENTION: If notify = true, then for every destroyed object an event is registered back to
     * ALL added xfsObservers. <br>
     * If a whole subtree with thousands of objects is destroyed one should set notify=false. By
     * this attribute every object creation event is ignored byt the observers (except activation -
     * the xfsobject is added to the transaction). After destroying the subcontext one should fire
     * the "fireEvent" method for a parent xfsobject.
     * 
     * @throws NamingException
     */
    public void destroySubobject(TransactionHandle transactionHandle, PcdName aName,
            boolean aRecursive, NotificationLevel notificationLevel,
            IXfs.InitiatingMethod initiatingMethod, boolean adaptSorting) throws NamingException {

        boolean recursive = aRecursive;

        if (aName.size() > 1) {
            String nameOfNextChild = (String) aName.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);

            try {
                ((XfsContext) child).destroySubobject(transactionHandle, aName, recursive,
                        notificationLevel, initiatingMethod, adaptSorting);
            } catch (ClassCastException e) {
                throw new NameNotFoundException(ERROR_OBJECT_NOT_FOUND);
            }
        } else if (aName.size() == 1) {

            String atomicChildName = aName.get(0);
            aName.close();

            XfsObject child = getExistingChildAtomicName(transactionHandle, atomicChildName);
            if (child == null) {
                return;
            }
            String childClass = child.getObjectClass();

            // outside of units, a child which is no part of a unit is destroyed non-recursively
            if (recursive && !isPartOfUnit() && !child.isPartOfUnit()) {
                recursive = false;
            }

            // listSize(null) counts the children without a transaction.
            if (!recursive && child instanceof XfsContext
                    && ((XfsContext) child).listSize(null) > 0) {
                throw new ContextNotEmptyException("Deletion not possible: object has child objects.");
            }

            // destroy the pl object respecting units
            try {
                // Non-persistable parents skip the database delete but still drop the name from
                // the list.
                if (isPersistable()) {
                    if (child.isRootOfUnit()) {
                        // A unit root is removed as a whole unit, unit-internal objects tree by
                        // tree, and other objects singly.
                        child.plObject.destroyUnit(transactionHandle);
                    } else if (child.isPartOfUnit()) {
                        // unit-internal objects are deleted recursively
                        child.deletePlTreeRecursively(transactionHandle);
                    } else {
                        child.plObject.destroy(transactionHandle, child.getUnitPlObject());
                    }
                }

                removeFromChildren(transactionHandle, atomicChildName, adaptSorting);

            } finally {
                // Even if the object destruction failed fire that event since the
                // childremoved event must be fired.

                if (notificationLevel.getLevel() > NotificationLevel.NO_NOTIFICATION.getLevel()) {
                    if (notificationLevel.equals(NotificationLevel.FULL_NOTIFICATION)) {
                        // register child removed only if this is not a unit-internal object and not a thin list
                        if (!this.isPartOfUnit() && !children.isThinList()) {
                            transactionHandle.registerEvent(this, XfsOperation.CHILD_REMOVED,
                                    childClass, atomicChildName, initiatingMethod);
                        }
                        transactionHandle.registerEvent(child,
                                (recursive ? XfsOperation.SUBTREE_REMOVED
                                        : XfsOperation.NODE_REMOVED), childClass,
                                child.getUnit(), initiatingMethod);
                    } else if (recursive
                            && notificationLevel.equals(NotificationLevel.SUBTREE_NOTIFICATION)) {
                        transactionHandle.registerEvent(child, XfsOperation.SUBTREE_REMOVED,
                                childClass, child, initiatingMethod);
                    }
                }
            }
        } else {
            // An empty name would mean destroying this context itself, which this method does not
            // support.
            throw new UnsupportedOperationException(
                    "[pcd.XfsContext.destroySubobject(PcdName name, boolean recursive)] name must not be empty!");
        }
    }

    /**
     * Deletes the persistence objects of all children and then of this object.
     * 
     * @throws NamingException
     */
    @Override
    protected void deletePlTreeRecursively(TransactionHandle transactionHandle)
            throws NamingException {
        // The list is cloned because the children are deleted while it is being walked.
        XfsEnumeration listEnum = list(transactionHandle, true);
        while (listEnum.hasMoreElements()) {
            NameClassPair ncp = (NameClassPair) listEnum.nextElement();
            String childName = ncp.getName();
            XfsObject child = getChildAtomicName(childName);

            child.deletePlTreeRecursively(transactionHandle);
        }
        // Children are deleted before the parent.
        super.deletePlTreeRecursively(transactionHandle);
    }

    /**
     * Retrieves the attributes of an xfs object specified by a <code>PcdName</code> value.
     * 
     * @param name
     *                 a <code>PcdName</code> value that represents the full path of an xfs
     *                 object relative to the xfs tree node represented by this
     *                 <code>XfsContext</code>
     * @param readOnly
     *                 whether the attributes are only read
     * @return a <code>PlAttributes</code> object from the persistence layer that contains the
     *                 attributes of the originating object
     * @exception javax.naming.NamingException
     */
    public PlAttributes getAttributes(TransactionHandle transactionHandle, PcdName name,
            boolean readOnly) throws NamingException {
        PlAttributes result;

        switch (name.size()) {
        case 0:
            name.close();
            result = getAttributes(transactionHandle, readOnly);
            return result;
        case 1:
            result = getChildAtomicName(name.get(0)).getAttributes(transactionHandle, readOnly);
            name.close();
            return result;
        default:
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in
                                                                  // the same tree

            if (child instanceof XfsContext) {
                return ((XfsContext) child).getAttributes(transactionHandle, name, readOnly);
            } else {
                name.close();
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    /** Retrieves the xfsType of the specified child object, or -1 if there is none. */
    public byte getXfsType(TransactionHandle transactionHandle, PcdName name)
            throws NamingException {
        XfsObject child;
        byte result;
        switch (name.size()) {
        case 0:
            name.close();
            result = getXfsType();
            return result;// this
        case 1:
            String nameOfNextChild = name.get(0);
            child = getExistingChildAtomicName(transactionHandle, nameOfNextChild);
            if (child != null) {
                result = child.getXfsType();
            } else {
                // The value -1 marks a missing object, both for a missing last segment and for a
                // non-context along the path.
                result = -1;
            }
            name.close();
            return result;
        default:
            nameOfNextChild = (String) name.remove(0);
            child = getExistingChildAtomicName(transactionHandle, nameOfNextChild);

            if (child instanceof XfsContext) {
                return ((XfsContext) child).getXfsType(transactionHandle, name);
            } else {
                name.close();
                return -1;
            }
        }
    }

    /**
     * Determines the deltalink state for the object specified by this <code>PcdName</code>
     * value.
     * 
     * @param name
     *                 a <code>PcdName</code> value that represents the full path of an xfs
     *                 object relative to the xfs tree node represented by this
     *                 <code>XfsContext</code>
     * @return the deltalink state of the respective xfs object
     * @exception javax.naming.NamingException
     *                 if the object is not found
     */
    public int getDeltaLinkState(TransactionHandle transactionHandle, PcdName name)
            throws NamingException {
        int result;
        switch (name.size()) {
        case 0:
            name.close();
            return getDeltaLinkState();
        case 1:
            result = getChildAtomicName(name.get(0)).getDeltaLinkState();
            name.close();
            return result;
        default:
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in the
                                                                  // same tree

            try {
                return ((XfsContext) child).getDeltaLinkState(transactionHandle, name);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    /**
     * Identifies the relative path of a XfsLinkRef object, and returns the <code>RelationAnchor</code>
     * value representing its target.
     * 
     * @param name
     *                 a <code>PcdName</code> value representing the relative path of an xfs link
     *                 ref object from the xfs tree node object represented by a
     *                 <code>XfsObject</code>
     * @return a <code>RelationAnchor</code> value representing its target.
     * @see <code>XfsLinkRef</code>
     * @exception javax.naming.NamingException
     */
    public RelationAnchor getLinkRefTarget(TransactionHandle transactionHandle, PcdName name)
            throws NamingException {
        RelationAnchor result;
        switch (name.size()) {
        case 0:
            throw new NamingException(ERROR_OBJECT_NOT_FOUND);
        case 1:
            try {
                result = ((XfsLinkRef) getChildAtomicName(name.get(0))).getTarget();
                name.close();
                return result;
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        default:
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);// will only 'pass' if it is in
                                                                  // the same tree

            try {
                return ((XfsContext) child).getLinkRefTarget(transactionHandle, name);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    /**
     * Changes the attributes of this context. <br>
     * ATTENTION: If notify = true, then for every modified object an event is registered back to
     * ALL added xfsObservers. <br>
     * If thousands of objects are modified, one should set notify=false. By this attribute every
     * modification is ignored by the observers (except activation - the xfsobject is added to the
     * transaction). After modifying the subcontext one should fire the "fireEvent" method for a
     * parent xfsobject.
     * 
     * @param mods
     *                 a PCD modification items array
     * @param name
     *                 the Xfs object name of the object that should be modified, relative to this.
     */
    public void modifyAttributes(TransactionHandle transactionHandle, PcdName name,
            ModificationItem[] mods, boolean notify) throws NamingException {
        XfsObject child;
        switch (name.size()) {
        case 0:
            modifyAttributes(transactionHandle, mods, notify);
            name.close();
            return;
        case 1:
            child = getChildAtomicName(name.get(0));
            child.modifyAttributes(transactionHandle, mods, notify);
            name.close();
            return;
        default:
            String nameOfNextChild = (String) name.remove(0);
            //will only 'pass' if it is in the same tree
            child = getChildAtomicName(nameOfNextChild);

            try {
                ((XfsContext) child).modifyAttributes(transactionHandle, name, mods, notify);
                return;
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    /**
     * This methods forces the Xfs client into the corresponding DeltaLink Plus tree to trigger the
     * withdrawModification methods depending on the operation type. For context operations of the
     * plus tree it deletes the children of the object. For all value operations it forwards to the
     * deltalink.
     */
    public void withdrawModifications(TransactionHandle transactionHandle, PcdName name,
            String[] attributeIds, boolean insidePlusTree, boolean notify) throws NamingException {
        XfsObject child;
        String nameOfNextChild;

        switch (name.size()) {
        case 0:
            //the object itself was ON the deltalink virtual tree
            throw new NamingException(
                    "[XfsContext.withdrawModifications] called on a non-virtual object!");
        // The last segment must be a deltalink or a context inside the plus tree; any other type
        // returns silently.
        case 1:
            nameOfNextChild = (String) name.remove(0);
            name.close();
            child = getChildAtomicName(nameOfNextChild);

            if (child instanceof XfsDeltaLink) {
                // If this is a XfsDeltaLink we have crawled one, therefore withdraw the
                // modifications
                ((XfsDeltaLink) child).dlWithdrawModifications(transactionHandle, attributeIds,
                        notify);
            } else if (child instanceof XfsContext) {
                if (!insidePlusTree) {
                    throw new NamingException(
                            "[XfsContext.withdrawModifications] called on a non-virtual object!");
                } else if (attributeIds == null) {
                    // The InitiatingMethod WITHDRAWMODIFICATIONS tells the DL that this was
                    // caused by a DL operation
                    ((XfsContext) child).deleteAllChildren(transactionHandle,
                            IXfs.InitiatingMethod.WITHDRAWMODIFICATIONS);
                }
            }
            return;
        default:
            // go deeper and check children
            nameOfNextChild = (String) name.remove(0);
            child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in the same
                                                        // tree

            if (child instanceof XfsContext) {
                ((XfsContext) child).withdrawModifications(transactionHandle, name, attributeIds,
                        insidePlusTree, notify);
                return;
            } else {
                throw new NamingException(
                        "[XfsContext.withdrawModifications] called on a non-virtual object!");
            }
        }
    }

    /**
     * Sets the source or target anchor of the relation specified by relativeName.
     * 
     * @param direction
     *                 RELATION_SOURCE or RELATION_TARGET
     */

    public void setRelationAnchor(TransactionHandle transactionHandle, PcdName relativeName,
            int direction, RelationAnchor relationAnchor, boolean notify) throws NamingException {
        XfsObject child;

        switch (relativeName.size()) {
        case 0:
            throw new NamingException(ERROR_OBJECT_NOT_FOUND);
        case 1:
            try {
                // A direction other than RELATION_SOURCE or RELATION_TARGET ends in the not-found
                // exception below.
                XfsRelation relation = (XfsRelation) getChildAtomicName(relativeName.get(0));
                relativeName.close();
                if (relation != null) {
                    if (direction == RELATION_SOURCE) {
                        relation.setSourceSoft(transactionHandle, relationAnchor, notify);
                        return;
                    } else if (direction == RELATION_TARGET) {
                        relation.setTargetSoft(transactionHandle, relationAnchor, notify);
                        return;
                    }
                }
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        default:
            String nameOfNextChild = (String) relativeName.remove(0);
            child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in the same
                                                        // tree

            try {
                ((XfsContext) child).setRelationAnchor(transactionHandle, relativeName, direction,
                        relationAnchor, notify);
                return;
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    public void setDeltalinkTarget(TransactionHandle transactionHandle, PcdName relativeName,
            RelationAnchor targetAnchor, boolean keepModifications, boolean notify)
            throws NamingException {
        XfsObject child;

        // This only walks down; the last segment recurses with an empty name and hits case 0, so
        // this class itself never sets a target.
        switch (relativeName.size()) {
        case 0:
            throw new NamingException(ERROR_OBJECT_NOT_FOUND);
        default:
            String nameOfNextChild = (String) relativeName.remove(0);

            child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in the same
                                                        // tree

            try {
                ((XfsContext) child).setDeltalinkTarget(transactionHandle, relativeName,
                        targetAnchor, keepModifications, notify);
                return;
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    /**
     * Returns the source or target anchor of the relation specified by relativeName.
     */
    public RelationAnchor getRelationAnchor(TransactionHandle transactionHandle,
            PcdName relativeName, int direction) throws NamingException {
        XfsObject child;

        switch (relativeName.size()) {
        case 0:
            relativeName.close();
            throw new NamingException(ERROR_OBJECT_NOT_FOUND);
        case 1:
            try {
                XfsRelation relation = (XfsRelation) getChildAtomicName(relativeName.get(0));
                relativeName.close();
                if (relation != null) {
                    if (direction == RELATION_SOURCE) {
                        return relation.getSource();
                    } else if (direction == RELATION_TARGET) {
                        return relation.getTarget();
                    }
                }
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        default:
            String nameOfNextChild = (String) relativeName.remove(0);
            child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in the same
                                                        // tree

            try {
                return ((XfsContext) child).getRelationAnchor(transactionHandle, relativeName,
                        direction);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    /** Identifies the relative path of a XfsDeltalink object, and returns its target. */
    public RelationAnchor getDeltalinkTarget(PcdName relativeName) throws NamingException {
        String nameOfNextChild;
        XfsObject child;
        XfsDeltaLink deltalink;

        switch (relativeName.size()) {
        case 0:
            throw new NamingException(ERROR_OBJECT_NOT_FOUND);
        case 1:
            try {
                deltalink = (XfsDeltaLink) getChildAtomicName(relativeName.get(0));
                relativeName.close();
                if (deltalink == null) {
                    throw new NamingException(ERROR_OBJECT_NOT_FOUND);
                }
                return deltalink.dlGetTargetAnchor();
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        default:
            nameOfNextChild = (String) relativeName.remove(0);
            child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in the same
                                                        // tree

            try {
                return ((XfsContext) child).getDeltalinkTarget(relativeName);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    public int traverseSubtree(TransactionHandle transactionHandle, PcdName name,
            IXfsVisitor visitor, int scope) throws NamingException {
        int result;
        switch (name.size()) {
        case 0:
            name.close();
            result = traverseSubtree(transactionHandle, visitor, scope);
            return result;
        case 1:
            result = getChildAtomicName(name.get(0)).traverseSubtree(transactionHandle, visitor,
                    scope);
            name.close();
            return result;
        default:
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in
                                                                  // the same tree

            try {
                return ((XfsContext) child).traverseSubtree(transactionHandle, name, visitor, scope);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    /**
     * Asks the passed visitor for every xfsobject below this context via the traversing method.
     * 
     * @param transactionHandle
     *                 the transactionHandle given to the operation
     * @param visitor
     *                 the xfs queryObject which checks every visited object
     * @param aScope
     *                 the scope of the query
     * @return 0 if the traversal may go on, 2 if it has to stop
     * @throws NamingException
     * @see #traverseSubtree(TransactionHandle,PcdName,IXfsVisitor,int)
     */
    @Override
    public int traverseSubtree(TransactionHandle transactionHandle, IXfsVisitor visitor, int aScope)
            throws NamingException {
        int scope = aScope;
        int result;
        // Scope 6 is scope 2 without visiting this object itself. Scope 1 also skips this object
        // and visits only the direct children, which get scope 0.
        if (scope == 6) {
            scope = 2;
            // Do not call visitor for this object.
            result = 0;
        } else if (scope == 1) {
            // Do not call visitor for this object, only for its direct children
            result = 0;

        } else {
            result = visitThisObject(visitor, scope);
        }

        switch (result) {
        // "Continue processing normally"
        case 0:

            switch (scope) {
            // only the object itself
            case 0:
                return 0;

            // the direct children only
            case 1:
                scope = 0;
                break; //NOPMD: next statement is code after switch()

            // the whole subtree
            case 2:
                break;

            case 3:
            case 4:
            case 5:
                // Scopes 3 to 5 stop at unit-internal contexts so that objects inside a unit are
                // never visited.
                if (isPartOfUnit())
                    return 0; // user must not be able to see inner-unit objects
                break;

            default:
                throw new PcdRuntimeException(
                        "[XfsContext.traverseSubtree] Illegal scope used: " + scope);
            }

            // get all direct child objects from this object, ask each for traversing and check
            // result
            IXfsList clist = children;
            if (clist != null) {
                Enumeration childEnumeration = clist.getOrderedEntries(transactionHandle)
                        .elements();
                XfsObject child;
                while (childEnumeration.hasMoreElements()) {
                    XfsListEntry entry = (XfsListEntry) childEnumeration.nextElement();
                    String atomicChildName = entry.getAtomicName();//NOPMD
                    // Search visitors can skip a child by name and class before it is loaded. A
                    // preCheck result of 0 skips the child; 1 and 2 load and traverse it.
                    if ((!isPartOfUnit()) && (visitor instanceof IXfsSearchVisitor)) {
                        IXfsSearchVisitor searchVisitor = (IXfsSearchVisitor) visitor;
                        switch (searchVisitor.preCheck(getName().toString(), entry.getAtomicName(),
                                entry.getObjectClass(), scope)) {
                        case 0:
                            // skip this child
                            continue; //NOPMD
                        case 1:
                        case 2:
                            break;
                        default:
                            throw new RuntimeException(
                                    "Illegal return value from IXfsSearchVisitor.preCheck() at "
                                            + entry.toString());
                        }
                    }
                    child = getChildAtomicName(transactionHandle, atomicChildName, false);
                    if (child != null) {
                        // traverse with next level
                        if (child.traverseSubtree(transactionHandle, visitor, scope) == 2) {
                            // stop search and return
                            return 2;
                        }
                    }
                }
            }
            return 0;
        // no further processing of this object
        case 1:
            // A result of 1 from the visitor stops descent below this object but not the traversal
            // of its siblings.
            return 0;

        default:
            return 2;

        }
    }

    @Override
    protected void setUnitRelations(TransactionHandle transactionHandle, PcdName aUnitInternalName) {
        super.setUnitRelations(transactionHandle, aUnitInternalName);
        IXfsList clist = children;
        if (clist != null) {
            Enumeration childEnumeration = clist.getOrderedEntries(transactionHandle).elements();
            XfsObject child;
            while (childEnumeration.hasMoreElements()) {
                String atomicChildName = ((XfsListEntry) childEnumeration.nextElement())
                        .getAtomicName();
                try {
                    child = getChildAtomicName(atomicChildName);
                    // Each child's unit-internal name is this name extended by its atomic name,
                    // and a failure on one child is only logged.
                    child.setUnitRelations(transactionHandle,
                            aUnitInternalName.pclone().addUnchecked(atomicChildName));
                } catch (NamingException e) {
                    ILocation loc = Pcd.getInstance().getAdminLocation();
                    trace
                            .severe(
                                    loc,
                                    "[XfsContext.setUnitRelations] Unexpected exception occured: Please report this to SAP",
                                    e);
                }
            }
        }
    }

    /** Moves an existing child of the context specified by the name to the given position. */
    public void setChildPosition(TransactionHandle transactionHandle, PcdName name, int position,
            boolean notify) throws NamingException {
        if (name.size() == 0) {
            throw new NamingException(ERROR_OBJECT_NOT_FOUND);
        } else if (name.size() > 1) {
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);
            try {
                ((XfsContext) child).setChildPosition(transactionHandle, name, position, notify);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        } else {
            try {
                IXfsList clist = getChildList(true);

                // The move and the sort-string update happen together under the list lock.
                synchronized (clist) {
                    clist.putExistingNameAt(name.get(0), position);
                    name.close();
                    //save the new sortstring again, because it is changed
                    adaptSortAttribute(transactionHandle, true, notify);
                }
            } finally {
                // CHILDLIST_RESORTED is registered in a finally block, so it is sent even if the
                // move failed.
                if (notify) {
                    transactionHandle.registerEvent(this, XfsOperation.CHILDLIST_RESORTED,
                            getObjectClass(), null, null);
                }
            }
        }

    }

    public int getChildPosition(TransactionHandle transactionHandle, PcdName name)
            throws NamingException {
        if (name.size() == 0) {
            throw new NamingException(ERROR_OBJECT_NOT_FOUND);
        } else if (name.size() > 1) {
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);
            try {
                return ((XfsContext) child).getChildPosition(transactionHandle, name);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
        // This creates the list if it is absent.
        IXfsList clist = getChildList(true);

        int result = clist.getPosition(transactionHandle, name.get(0));
        name.close();
        return result;
    }

    /** Deletes all children recursively */
    protected void deleteAllChildren(TransactionHandle transactionHandle,
            IXfs.InitiatingMethod initiatingMethod) throws NamingException {
        // A cloned list is used because destroySubobject removes entries while the loop runs.
        for (Enumeration listEnum = list(transactionHandle, true); listEnum.hasMoreElements();) {
            String name = ((NameClassPair) listEnum.nextElement()).getName();
            destroySubobject(transactionHandle, new PcdName(name), true // delete recursive
                    , NotificationLevel.FULL_NOTIFICATION, initiatingMethod, true);
        }
    }

    protected synchronized void putVirtualChild(TransactionHandle transactionHandle, XfsObject src,
            PcdName name, int aPosition, boolean adaptSorting, boolean notify)
            throws NamingException {
        XfsObject child;
        IXfsList clist;

        int position = aPosition;
        if (name.size() > 1) {
            String nameOfNextChild = (String) name.remove(0);
            child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in the same
                                                        // tree
            try {
                ((XfsContext) child).putVirtualChild(transactionHandle, src, name, position,
                        adaptSorting, notify);
                return;
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        } else {
            clist = getChildList(true);

            synchronized (clist) {
                // -1 keeps the current position of the child
                if (position == -1) {
                    position = clist.getPosition(transactionHandle, name.get(0));
                }
                putToChildren(transactionHandle, name.get(0), src, src.getObjectClass(), position,
                        adaptSorting, notify);
                name.close();
            }
            if (notify) {
                transactionHandle.registerEvent(src, XfsOperation.NODE_ADDED, src.getObjectClass(),
                        null, null);
            }
        }
    }

    /** Creates all missing folders on the path of the name except for its last segment. */
    public void createIntermediateFolders(TransactionHandle transactionHandle, PcdName name,
            boolean notify) throws NamingException {
        if (name.size() >= 2) {
            String nextAtomicName = (String) name.remove(0);
            XfsContext nextChild = (XfsContext) getExistingChildAtomicName(transactionHandle,
                    nextAtomicName);
            // Note the following call creates an object within this context if and only if there was no such child here.
            if (nextChild == null) {
                // Missing folders are appended at the end, Integer.MAX_VALUE, as plain GlContexts.
                nextChild = createSubcontext(transactionHandle, new PcdName(nextAtomicName),
                        "com.sap.portal.pcd.gl.GlContext", null, Integer.MAX_VALUE,
                        notify, null);
            }
            // Please note that we do not check/delegate permissions here, since this is the xfs layer
            nextChild.createIntermediateFolders(transactionHandle, name, notify);
        } else {
            name.close();
        }
    }

    protected String getObjectClass(TransactionHandle transactionHandle, PcdName name)
            throws NamingException {
        String result;
        switch (name.size()) {
        case 0:
            name.close();
            result = getObjectClass();
            return result;
        case 1:
            //try the list first
            result = getChildList(true).getObjectClass(transactionHandle, name.get(0));
            // An empty or null class from the list means it is not known there, and the object
            // itself is loaded instead.
            if ((result == null) || ("".equals(result))) {
                //if the child isn't in the list, try the object directly
                result = getChildAtomicName(transactionHandle, name.get(0), false)
                        .getObjectClass();
            }
            name.close();
            return result;
        default:
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in the
                                                                  // same tree

            try {
                return ((XfsContext) child).getObjectClass(transactionHandle, name);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    protected void bubbleAndCopy(TransactionHandle transactionHandle, PcdName name,
            XfsCopyTarget copyTarget, String atomicTargetName, PlAttributes incomingAttributes,
            int position, boolean recursive, boolean physically, boolean notify,
            IXfs.InitiatingMethod initiatingMethod, IXfsAttributesFilter filter)
            throws NamingException {
        if (name.size() == 0) {
            throw new NamingException(ERROR_OBJECT_NOT_FOUND);
        } else if (name.size() > 1) {
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in the
                                                                  // same tree
            try {
                ((XfsContext) child).bubbleAndCopy(transactionHandle, name, copyTarget,
                        atomicTargetName, incomingAttributes, position, recursive, physically,
                        notify, initiatingMethod, filter);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        } else {
            copy(transactionHandle, name.get(0), copyTarget, atomicTargetName, incomingAttributes,
                    position, recursive, physically, notify, initiatingMethod, filter);
            name.close();
        }
    }

    protected void copy(TransactionHandle transactionHandle, String atomicSourceName,
            XfsCopyTarget copyTarget, String atomicTargetName,
            PlAttributes incomingAttributes, int position, boolean recursive, boolean physically,
            boolean notify, IXfs.InitiatingMethod initiatingMethod, IXfsAttributesFilter filter)
            throws NamingException {
        XfsObject srcObject = getChildAtomicName(transactionHandle, atomicSourceName, false);
        XfsCopyTarget newCopyTarget = copyChild(transactionHandle, srcObject, copyTarget,
                atomicTargetName, incomingAttributes, position, physically, notify,
                initiatingMethod, filter);

        // Do not copy the contents of an object that was copied as a deltalink or has no copy target
        if (newCopyTarget == null || newCopyTarget.getPhysicalCopyTarget() instanceof XfsDeltaLink) {
            // Recursion stops below a deltalink copy because its content comes from its target.
            recursive = false;
        }

        // logical copies descend into everything but links, physical copies only into
        // contexts which are no deltalinks
        if (recursive && (!physically && !(srcObject instanceof XfsLinkRef)
                || srcObject instanceof XfsContext && !(srcObject instanceof XfsDeltaLink))) {
            Enumeration listEnum = ((XfsContext) srcObject).list(transactionHandle, false);
            int i = 0;
            while (listEnum.hasMoreElements()) {
                String name = ((NameClassPair) listEnum.nextElement()).getName();
                ((XfsContext) srcObject).copy(transactionHandle, name, newCopyTarget, name, null,
                        i++, true, physically, notify, initiatingMethod, filter);
            }
        }
    }

    protected static final XfsCopyTarget copyChild(TransactionHandle transactionHandle,
            XfsObject srcObject, XfsCopyTarget copyTarget, String atomicTargetName,
            PlAttributes incomingAttributes, int position, boolean physically, boolean notify,
            IXfs.InitiatingMethod initiatingMethod, IXfsAttributesFilter filter) throws NamingException {
        XfsContext targetContext = copyTarget.getPhysicalCopyTarget();
        //extract attributes to be copied from this object...
        byte srcType = srcObject.getXfsType();
        // Slot 0 holds the replace attributes, slot 1 the added and slot 2 the removed attributes,
        // each passed through the filter.
        PlAttributes replace_attrs = srcObject.getFilteredAttributesDL(0, filter);

        if (srcType == 1) {
            if (XfsDeltaLink.shouldBeCopiedAsDeltalink(srcObject, transactionHandle, physically)) {
                return XfsDeltaLink.copyVirtualChildAsDeltalink(transactionHandle, srcObject,
                        copyTarget, atomicTargetName, incomingAttributes, position, physically,
                        notify, initiatingMethod, filter);
            } else {
                //incomingAttributes: put all of them into replace_attrs
                replace_attrs = mergeAttributes(incomingAttributes, replace_attrs);

                //added and removed attributes
                PlAttributes add_attrs = srcObject.getFilteredAttributesDL(1, filter);
                PlAttributes remove_attrs  = srcObject.getFilteredAttributesDL(2, filter);

                targetContext.createChildAndNotifyAtomicName(transactionHandle,
                        atomicTargetName, (byte) 1,
                        srcObject.getObjectClass(),
                        new PlAttributes[] { replace_attrs, add_attrs, remove_attrs }, position,
                        null, null, notify, initiatingMethod);
            }
        } else if (srcType == 4) {
            replace_attrs = mergeAttributes(incomingAttributes, replace_attrs);

            targetContext.createLinkRef(transactionHandle,
                    new PcdName(atomicTargetName), replace_attrs, ((XfsLinkRef) srcObject)
                            .getTarget(), position, notify, initiatingMethod);
        } else if (srcType == 2) {

            replace_attrs = mergeAttributes(incomingAttributes, replace_attrs);

            targetContext.createRelation(transactionHandle,
                    new PcdName(atomicTargetName), srcObject.getObjectClass(), replace_attrs,
                    position, ((XfsRelation) srcObject).getSource(), ((XfsRelation) srcObject)
                            .getTarget(), notify, initiatingMethod);

        } else if (srcType == 3) {

            if (physically) {
                //we have to transfer all unit attributes to creation attrs...
                PlAttributes creationAttrs = new PlAttributes();
                Enumeration attributeEnum = replace_attrs.getAll();
                while (attributeEnum.hasMoreElements()) {
                    IPcdAttribute attr = (IPcdAttribute) attributeEnum.nextElement();
                    if (attr.getID().startsWith(
                            "com.sap.portal.pcd.unit.")) {
                        replace_attrs.remove(attr.getID());
                        creationAttrs.put(attr);
                    }
                }
                if (incomingAttributes != null) {
                    attributeEnum = incomingAttributes.getAll();
                    while (attributeEnum.hasMoreElements()) {
                        IPcdAttribute attr = (IPcdAttribute) attributeEnum.nextElement();
                        if (attr.getID().startsWith(
                                "com.sap.portal.pcd.unit.")) {
                            incomingAttributes.remove(attr.getID());
                            creationAttrs.put(attr);
                        }
                    }

                }
                targetContext.createDeltaLink(transactionHandle, new PcdName(
                        atomicTargetName), creationAttrs, ((XfsDeltaLink) srcObject)
                        .dlGetTargetAnchor(), position, notify, initiatingMethod);
                //read-back...
                XfsDeltaLink copy = (XfsDeltaLink) targetContext.getChildAtomicName(transactionHandle, atomicTargetName, false);
                // The remaining replace attributes are written onto the copy after creation, since
                // createDeltaLink only takes creation attributes.
                ModificationItem[] mods = getModItems(2, replace_attrs);
                copy.modifyAttributesDL(transactionHandle, mods, null, null, mods, false);

                //Now set the delta link state of the copy.
                if (copyTarget.isDeltaLinkStateToBeTransferred()) {
                    int dlstate = srcObject.getObjectDeltaLinkState();
                    // Only states 3, 4 and 5 are transferred; any other state leaves the copy at
                    // its default.
                    if (dlstate == 3 ||
                            dlstate == 5 ||
                            dlstate == 4) {
                        copy.setDeltaLinkState(transactionHandle, dlstate);
                    }
                } else {
                    if (copyTarget.isDeltaLinkStateAdded()) {
                        // In added mode, a copy carrying any attributes gets state 5, and an
                        // attribute-less copy gets state 3.
                        if (replace_attrs != null && replace_attrs.size() != 0) {
                            copy.setDeltaLinkState(transactionHandle, 5);
                        } else if (incomingAttributes != null && incomingAttributes.size() != 0) {
                            copy.setDeltaLinkState(transactionHandle, 5);
                        } else {
                            copy.setDeltaLinkState(transactionHandle, 3);
                        }
                    }
                }

                ((XfsDeltaLink) srcObject).dlCopyBones(transactionHandle, copy, 
                        false, initiatingMethod, filter);

                // the incoming attributes are written to the Modif tree of the copy
                ModificationItem[] incomingMods = getModItems(2, incomingAttributes);
                XfsObject modifRoot = copy.getChildAtomicName(transactionHandle, "com.sap.portal.pcd.gl.xfs.dl.Modif", true);
                modifRoot.modifyAttributesDL(transactionHandle, incomingMods, null, null, incomingMods, false);
            } else {
                //logical copying => only put down the virtual tree
                XfsContext dl_vt = ((XfsDeltaLink) srcObject).dlGetVirtualTree(transactionHandle);
                if (dl_vt != null) {
                    PlAttributes filteredAttributes = dl_vt.getAttributes(transactionHandle, true);
                    if (filter != null)
                        filteredAttributes = filter.getFilteredAttributes(filteredAttributes);
                    filteredAttributes = mergeAttributes(incomingAttributes, filteredAttributes);
                    targetContext.createSubcontext(transactionHandle,
                            new PcdName(atomicTargetName), dl_vt.getObjectClass(),
                            filteredAttributes, 
                            position, notify, initiatingMethod);
                }
            }
        } else {
            throw new RuntimeException(
                    "[XfsContext.copy] invalid source object type found: "
                            + srcObject.getXfsType());
        }
        //read-back a freshly created XfsObject...
        XfsObject newObject;

        if (physically) {
            newObject = targetContext.getChildAtomicName(transactionHandle, atomicTargetName, false);
        } else {
            // For logical copies a target that cannot be read back is allowed, and null is
            // returned, so the caller does not recurse into it.
            try {
                newObject = targetContext.getChildAtomicName(transactionHandle, atomicTargetName, false);
            } catch (NamingException e) {
                //this is OK if the visual objectclass of the target deltalink is not applicable
                return null;
            }
        }

        //Next step: set the DL State attribute appropriately
        // ...not in the physically copy case for deltalinks, which is handled above
        if (srcType != 3 || !physically) {
            if (copyTarget.isDeltaLinkStateToBeTransferred()) {
                int dlstate = srcObject.getDeltaLinkState();
                if (dlstate == 3 ||
                        dlstate == 5 ||
                        dlstate == 4) {
                    newObject.setDeltaLinkState(transactionHandle, dlstate);
                }
            } else if (copyTarget.isDeltaLinkStateAdded()) {
                newObject.setDeltaLinkState(transactionHandle, 3);
            }
        }

        //Last: generate a copy target to the caller so he knows where we've put the thing.
        XfsCopyTarget result;
        if (newObject instanceof XfsContext) {
            result = new XfsCopyTarget((XfsContext) newObject);
            result.setDeltaLinkStateToBeTransferred(copyTarget.isDeltaLinkStateToBeTransferred());
        } else {
            result = null;
        }

        return result;
    }

    private static PlAttributes mergeAttributes(PlAttributes incomingAttributes,
            PlAttributes replace_attrs) {
        if (incomingAttributes != null) {
            // The replace set is deep-cloned before incoming values are written into it, so the
            // source's attribute object stays unchanged. Incoming values win on duplicate ids.
            replace_attrs = replace_attrs.deepClone();

            //Override with incoming
            for (Enumeration attributeEnum = incomingAttributes.getAll(); attributeEnum
                    .hasMoreElements();) {
                IPcdAttribute attr = (IPcdAttribute) attributeEnum.nextElement();
                replace_attrs.put(attr);
            }
        }
        return replace_attrs;
    }

    public XfsCopyTarget getCopyTarget(TransactionHandle transactionHandle, PcdName name)
            throws NamingException {
        if (name.size() == 0) {
            throw new NamingException(ERROR_OBJECT_NOT_FOUND);
        } else if (name.size() > 1) {
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(transactionHandle, nameOfNextChild, false);
            try {
                return ((XfsContext) child).getCopyTarget(transactionHandle, name);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        } else {
            String atomicName = name.get(0);
            name.close();
            XfsContext clonedObject = null;

            // Is there already an object there?
            XfsObject existingChild = getExistingChildAtomicName(transactionHandle, atomicName);
            // Copies never overwrite an existing object.
            if (existingChild != null) {
                //Existing objects are not overwritten
                throw new NamingException(ERROR_OBJECT_EXISTS);
            }
            XfsObject myUnit = getUnitRootNode();
            if (myUnit == null) {
                // The target is a transaction clone; for objects inside a unit the whole unit is
                // cloned and the counterpart is found by its unit-internal name.
                clonedObject = (XfsContext) transactionHandle.cloneAndPutIntoTransactionCache(this);
            } else {
                XfsObject clonedUnit = transactionHandle.cloneAndPutIntoTransactionCache(myUnit);
                if (unitInternalName != null) {
                    clonedObject = (XfsContext) ((XfsContext) clonedUnit).getUnitInternalChild(
                            transactionHandle, unitInternalName.pclone());
                } else {
                    clonedObject = (XfsContext) clonedUnit; //Happens on root.
                }
            }

            return new XfsCopyTarget(clonedObject);
        }
    }

    /**
     * Triggers the rebuild of all deltalinks on the given unit-internal path.
     * 
     * @param transactionHandle
     * @param aUnitInternalName
     * @throws NamingException
     */
    public void reInitializeDeltaLinks(TransactionHandle transactionHandle,
            PcdName aUnitInternalName) throws NamingException {
        XfsObject child;
        XfsDeltaLink dl;
        ILocation loc = config.getDlExpansionLocation();
        if (trace.levelIsActive(4, loc)) {
            trace.message(4, loc, "[XfsContext.reInitializeDeltaLinks] Called at \"",
                    getName().toString(), "\" for unit-internal url \"", aUnitInternalName
                            .toString(), "\".");
        }
        // This walks up from the full path. For example, "a/b/c" checks "a/b/c", then "a/b", then
        // "a", and rebuilds every deltalink found.
        while (!aUnitInternalName.isEmpty()) {
            try {
                child = getUnitInternalChild(transactionHandle, aUnitInternalName.pclone());
                if (child instanceof XfsDeltaLink) {
                    dl = (XfsDeltaLink) child;
                    dl.dlTriggerRebuildVirtualTree(transactionHandle);
                }
            } catch (NamingException e) {
                // Failures are logged and the loop goes on, so one broken link does not stop the
                // rest.
                trace.message(4, loc,
                        "[XfsDeltaLink.reInitializeDeltaLinks] caught an exception at ",
                        getName(), " for the unit internal name ", aUnitInternalName, e);
                // The loop continues since some links might be already corrupted
            }
            aUnitInternalName.remove(aUnitInternalName.size() - 1);
        }
        aUnitInternalName.close();
    }

    /** Creates a clone suitable for this objectclass. */
    @Override
    public XfsObject deepClone(TransactionHandle transactionHandle, XfsObject aUnit,
            boolean forgetAboutDeltaLinks, PcdName aUnitInternalName,
            boolean forTransaction) throws NamingException {
        XfsContext inst = (XfsContext) super.deepClone(transactionHandle, aUnit,
                forgetAboutDeltaLinks, aUnitInternalName, forTransaction);
        if (children == null) {
            inst.children = null;
        } else {
            inst.children = children.deepClone(transactionHandle, inst
                    .getUnitRootNode(), forgetAboutDeltaLinks, aUnitInternalName, forTransaction);
        }
        // A clone never inherits modifContext.
        inst.modifContext = null;
        return inst;
    }

    @Override
    public void print() {
        messageOut("XfsContext: " + toString());
        super.print();
        if (children != null) {
            children.print();
        }
    }

    protected boolean findDeltaLinkStateAdded(PcdName name) {
        //For performance reasons, check this object...
        if (deltaLinkStateIsAdded()) {
            return true;
        }
        try {
            switch (name.size()) {
            case 0:
                name.close();
                return false;
            case 1:
                boolean result = getChildAtomicName(name.get(0)).deltaLinkStateIsAdded();
                name.close();
                return result;
            default:
                String nameOfNextChild = (String) name.remove(0);
                XfsObject child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in
                // the same tree

                try {
                    return ((XfsContext) child).findDeltaLinkStateAdded(name);
                } catch (ClassCastException e) {
                    // not a context: no deltalink state below
                }
                return false;
            }
        } catch (NamingException ex) {
            return false;
        }
    }

    @Override
    public IDlModificationState getDlModificationState(TransactionHandle transactionHandle)
            throws NamingException {
        //The IDlModificationItems API cannot be invoked on a context (no deltalink, nor in plus)...
        return null;
    }

    public IDlModificationState getDlModificationState(TransactionHandle transactionHandle,
            PcdName aName) throws NamingException {
        switch (aName.size()) {
        case 0:
            aName.close();
            return getDlModificationState(transactionHandle);
        case 1:
            IDlModificationState result = getChildAtomicName(aName.get(0)).getDlModificationState(
                    transactionHandle);
            aName.close();
            return result;
        default:
            String nameOfNextChild = (String) aName.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in
                                                                  // the same tree

            try {
                return ((XfsContext) child).getDlModificationState(transactionHandle, aName);
            } catch (ClassCastException e) {
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    /** Returns the list of the children of this object, creating it if requested */
    protected final IXfsList getChildList(boolean create) {
        // A list created here is empty, with no sort string.
        if (children == null && create) {
            children = new XfsList(isPartOfUnit(), isPartOfUnit(), null, null);
        }
        return children;
    }

    /**
     * Checks wether this container (folder) contains some object with the name as the one specified
     * as an argument.
     * 
     * @return true if this container (folder) contains an object with the specified name
     **/
    public boolean hasChild(TransactionHandle transactionHandle, String name) {
        if (transactionHandle != null) {
            // 1. Look for XfsObject in the transaction cache.
            Object objectFromTransaction = transactionHandle.getFromCache(getTreeId(), getName(), name);

            // An entry in the transaction cache decides the answer; a non-XfsObject entry marks a
            // child removed in the transaction.
            if (objectFromTransaction != null) {
                if (objectFromTransaction instanceof XfsObject) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return getChildList(true).hasChild(transactionHandle, name);
    }

    /**
     * Retrieve date of last change for this object or even subobject.
     * 
     * @return the date of last change
     * @throws NamingException
     */
    public Date getDateOfLastChange(TransactionHandle transactionHandle, PcdName name)
            throws NamingException {
        switch (name.size()) {
        case 0:
            name.close();
            return getDateOfLastChange(transactionHandle);
        case 1:
            Date result = getChildAtomicName(name.get(0)).getDateOfLastChange(transactionHandle);
            name.close();
            return result;
        default:
            String nameOfNextChild = (String) name.remove(0);
            XfsObject child = getChildAtomicName(nameOfNextChild);//will only 'pass' if it is in the
                                                                  // same tree

            if (child instanceof XfsContext) {
                return ((XfsContext) child).getDateOfLastChange(transactionHandle, name);
            } else {
                name.close();
                throw new NamingException(ERROR_OBJECT_NOT_FOUND);
            }
        }
    }

    /** Resets the cached virtual trees of the deltalinks on the given unit-internal path. */
    public void nullifyAllVtrees(TransactionHandle transactionHandle, PcdName srcInternalName)
            throws NamingException {
        PcdName tmp = (PcdName) srcInternalName.clone();

        XfsObject unitRoot = getUnitRootNode();
        XfsDeltaLink currentDeltaLink = null;
        // This starts at the unit root and follows the path. At each deltalink its virtual tree is
        // cleared, and the walk continues in the deltalink's Plus bone without using up a path
        // segment.
        XfsContext currentContext = (XfsContext) unitRoot;

        //iterate through all unit internal deltalinks on our path...
        while (currentContext != null) {
            if (currentContext instanceof XfsDeltaLink) {
                currentDeltaLink = (XfsDeltaLink) currentContext;
                synchronized (currentDeltaLink) {
                    currentDeltaLink.dlSetVirtualTree(null);
                }
                // continue in the Plus bone of the deltalink
                currentContext = (XfsContext) currentDeltaLink
                        .dlGetBone("com.sap.portal.pcd.gl.xfs.dl.Plus");
            } else {
                if (tmp.isEmpty()) {
                    break;
                }
                String currentSegment = (String) tmp.remove(0);
                XfsObject existingChild = currentContext.getExistingChild(transactionHandle,
                        new PcdName(currentSegment));
                if (existingChild instanceof XfsContext) {
                    currentContext = (XfsContext) existingChild;
                } else {
                    break;
                }
            }
        }
    }
}
