package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.gl.WriteProtectException;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.ModificationItem;

/**
 * Root class for the plain implementation of GenericObject.
 */
public abstract class PlObject implements Cloneable, Serializable {
    private final static String UNKNOWN_OBJECT_NAME = "name unknown";
    private final static long serialVersionUID = 1L;

    public static final int   DELTA_LINK_TYPE_REPLACE = 0;
    public static final int   DELTA_LINK_TYPE_ADD     = 1;
    public static final int   DELTA_LINK_TYPE_REMOVE  = 2;

    private Object hierObject;
    private PlAttributes[] attrsArray;
    private PlAttributes unitAttrs;

    private Locale originalLocale = null;

    /**
     * flag indicating if the object must be persisted. If false (non-persistable)
     * in the corresponding methods from the PersistenceLayer no transaction handling
     * will be done.
     */
    private boolean persistable = true;

    /**
     * Constructor of a plain GenericObject.
     */
    PlObject(int namespace, byte[] id, byte[] parentId, PcdName name, PlObjectType objectType,
             byte xfsType, String objectClass, byte[] subtreeSegmentRootId, PlAttributes[] attrsArray, PlAttributes unitAttrs) {
        // The incoming sets are deep-cloned so the caller's array and sets are not shared.
        // unitAttrs is kept by reference.
        this.attrsArray = deepClonePlAttributesArray(attrsArray);
        this.unitAttrs = unitAttrs;

        // Must come after attrsArray is set, because setHierarchyObject writes the ObjectClass
        // attribute into slot 0.
        setHierarchyObject(new HierarchyObject(namespace, id, parentId, name, objectType, xfsType, objectClass, subtreeSegmentRootId, 0));
    }

    /**
     * Internal constructor of a plain GenericObject based on an existing hierarchy object.
     *
     * @param hierObj hierarchy object whose content is assigned to this object.
     */
    PlObject(HierarchyObject hierObj) {
        setHierarchyObject(hierObj);
    }

    private PlAttributes[] deepClonePlAttributesArray(PlAttributes[] actAttrsArray) {
        PlAttributes[] attrsArrayClone = null;

        if (actAttrsArray != null) {
            attrsArrayClone = new PlAttributes[actAttrsArray.length];

            for (int i = 0; i < actAttrsArray.length; i++) {
                // Null slots stay null in the copy.
                if (actAttrsArray[i] != null)
                {
                    attrsArrayClone[i] = actAttrsArray[i].deepClone();
                }
            }
        }

        return attrsArrayClone;
    }

    /**
     * Clones the PlObject. By default, the clone will not have the transaction
     * handling information from the cloned object.
     *
     * @return cloned PlObject
     */
    public Object clone() throws CloneNotSupportedException {
        // Passes false, so the caller gets a clone cut down to a core object, without id or name,
        // when this object holds a full hierarchy object.
        return clone(false);
    }

    public Object cloneAndStackAttributes(boolean forTransaction) {
        // Stacking depends on the global configuration flag.
        return cloneImpl(forTransaction, GlConfiguration.getInstance().getUseStackedAttributes());
    }

    /**
     * For internal use. Clones the PlObject.
     *
     * @param forTransaction true  if there is to be made an internal copy during transaction
     *                       false if intended to be cloned for external use to avoid
     *                       passing transaction information to the application.
     * @return cloned PlObject
     */
    public Object clone(boolean forTransaction) {
        return cloneImpl(forTransaction, false);
    }

    /**
     * Shared clone path. Only the hierarchy object is copied; the attribute sets stay shared with
     * this object unless slot 0 is wrapped for stacking below.
     */
    private Object cloneImpl(boolean forTransaction, boolean stackAttributes) {
        PlObject clone = null;
        try {
            clone = (PlObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new PlRuntimeException("cannot clone", e);
        }
        // A clone of a clone stays a core object. Without forTransaction, a full hierarchy object
        // is cut down to a HierarchyCoreObject that keeps only the delta-link state and the object
        // class, so id, name and parent never reach the caller.
        if (clone.hierObject instanceof HierarchyCoreObject) {
            clone.hierObject = ((HierarchyCoreObject) clone.hierObject).clone();
        } else {
            if (forTransaction) {
                clone.hierObject = ((HierarchyObject) clone.hierObject).clone();
            } else {
                // After this, getHierarchyObject() on the clone throws, and getName, getId and
                // similar getters fail. getNameForTrace falls back to "name unknown".
                clone.hierObject = new HierarchyCoreObject(clone.getDeltaLinkState(), clone.getObjectClass());
            }
        }
        // here, only reference is copied, the value is not cloned
        if (this.attrsArray != null) {
            clone.attrsArray = new PlAttributes[this.attrsArray.length];
            System.arraycopy(this.attrsArray, 0, clone.attrsArray, 0, clone.attrsArray.length);
            // Only the regular attribute set (slot 0, DELTA_LINK_TYPE_REPLACE) is stacked. The add
            // and remove delta-link sets stay plain shared references.
            if (stackAttributes && clone.attrsArray[0] != null) {
                // The RuntimeException only carries a stack trace for the trace level 4 message.
                // It is never thrown.
                if (StackedPlAttributes.getTrace().levelIsActive(4, StackedPlAttributes.getTraceLocation())) {
                    Object name = null;
                    if (hierObject instanceof HierarchyObject) {
                        name = ((HierarchyObject) hierObject).getName();
                    } else {
                        name = "name not available";
                    }
                    StackedPlAttributes.getTrace().message(4,
                        StackedPlAttributes.getTraceLocation(), "Stacking attributes of PlObject " + name + " for attribute stacking",
                        new RuntimeException("This is a debugging exception used for the stacktrace. It does NOT indicate a problem with the system."));
                }
                // The stacked wrapper sits on top of the shared set, so the original slot 0 object
                // is not replaced in this instance.
                clone.attrsArray[0] = new StackedPlAttributes(clone.attrsArray[0]);
            }
        }

        return clone;
    }

    /**
     * Create a copy of the PlObject where the Hierarchy object and all PlAttributes objects are different
     * cloned objects than in the original PlObject. The PlAttribute objects itself
     * are shared with the original PlAttributes objects.
     * <br/>
     * The original deltaLinkState is not changed.
     *
     * @return new copied IPlObject
     */
    PlObject createCopyWithSharedAttributes() {
        PlObject plObjectCopy = null;
        try {
            plObjectCopy = (PlObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new PlRuntimeException("cannot clone", e);
        }
        if (plObjectCopy.hierObject instanceof HierarchyCoreObject) {
            plObjectCopy.hierObject = ((HierarchyCoreObject) plObjectCopy.hierObject).clone();
        } else {
            plObjectCopy.hierObject = ((HierarchyObject) plObjectCopy.hierObject).clone();
        }
        if (this.attrsArray != null) {
            plObjectCopy.attrsArray = new PlAttributes[this.attrsArray.length];
            for (int i = 0; i < this.attrsArray.length; i++) {
                PlAttributes attrs = this.attrsArray[i];
                if (attrs != null) {
                    PlAttributes attrsCopy = attrs.createCopyWithSharedAttributes();
                    plObjectCopy.attrsArray[i] = attrsCopy;
                }
            }
        }
        return plObjectCopy;
    }

    /**
     * Tells whether the current object exists in the database. Database access
     * is performed to tell if the object exists.
     *
     * @return true if the object exists in the database
     * @throws SQLException
     */
    boolean exists(Connection conn) throws SQLException {
        return PlFactory.getInstance().getHierarchyObjectsTable().exists(conn, this.getId(), this.getAtomicName());
    }

    /**
     * Determines whether the object belongs to a subtree segment, that is whether a subtree segment root id is set.
     */
    public boolean isInSubtreeSegment() {
        // NO_UNIT as the segment root id means the object belongs to no subtree segment.
        return !PlBinaryId.NO_UNIT.hasBinaryValue(getHierarchyObject().getSubtreeSegmentRootId());
    }

    /**
     * Returns the namespace id of the object.
     */
    public int getNamespaceIntVal() {
        return getHierarchyObject().getNamespaceIntVal();
    }

    /**
     * Returns the namespace, which is represented by a PlNamespace object, of the object.
     */
    public PlNamespace getNamespace() {
        return PlNamespace.getNamespaceByIntId(getNamespaceIntVal());
    }

    /**
     * Returns the locale which was used to create the 'exotic' PcdName or PlAttributes
     * of a PlObject.
     *
     * @return original locale
     */
    public Locale getOriginalLocale() {
        return originalLocale;
    }

    /**
     * Sets the locale which was used to create the 'exotic' PcdName or
     * PlAttributes (that is with non ASCII characters) of a PlObject.
     * If delegate is true, the locale is also set on all attribute sets of the object.
     */
    public void setOriginalLocale(Locale originalLocale, boolean delegate) {
        this.originalLocale = originalLocale;
        if (delegate) {
            final PlAttributes[] attributesArray = getAttributesArray();
            // Runs over the three delta-link slots. getAttributesArray creates the array if it is
            // null.
            for (int i = 0; i < PlObject.DELTA_LINK_TYPE_REMOVE + 1; i++) {
                final PlAttributes plAttributes = attributesArray[i];
                if (plAttributes != null) {
                    plAttributes.setOriginalLocale(originalLocale);
                }
            }
        }
    }

    /**
     * Returns the delta-link state of the object.
     *
     * @return the state of the delta-link object
     */
    public int getDeltaLinkState() {
        if (hierObject instanceof HierarchyObject) {
            return getHierarchyObject().getDeltaLinkState();
        } else {
            // For a clone cut down to a core object, the state is kept on that core object.
            return ((HierarchyCoreObject) hierObject).deltaLinkState;
        }
    }

    /**
     * Sets the state for the delta-link object and registers the change at the transaction handle
     * if the object is persistable.
     *
     * @param transactionHandle the transaction handle
     * @param deltaLinkState the desired state of the delta-link object
     * @param subtreeSegmentRoot if the target object is part of a multi-segment unit, this is the unit root,
     *                           otherwise it is null
     */
    public void setDeltaLinkState(TransactionHandle transactionHandle, int deltaLinkState, PlObject subtreeSegmentRoot) {
        if (hierObject instanceof HierarchyObject) {
            getHierarchyObject().setDeltaLinkState(deltaLinkState);
        } else if (hierObject instanceof HierarchyCoreObject) {
            ((HierarchyCoreObject) hierObject).deltaLinkState = deltaLinkState;
        } else {
            // The handle is only used if the object is persistable. For a persistable object it
            // must be non-null, or the call fails after the state has already changed.
            throw new PlRuntimeException("unexpected class of hierarchy object class name = " + hierObject.getClass().getName());
        }
        if (isPersistable()) {
            transactionHandle.setModifEntryUpdateObjectHeader(this, subtreeSegmentRoot);
        }
    }

    void readOriginalLocaleAttrValue(TransactionHandle transactionHandle) throws PlException {
        PlAttributes attrs = getUnitAttributes(transactionHandle);
        // The unit's original locale comes from this unit attribute and is pushed to all attribute
        // sets. A value of any other type is refused.
        PlAttribute attr = (PlAttribute) attrs.get("com.sap.portal.pcd.unit.OriginalLocale");
        if (attr != null) {
            if (PcdAttributeValueType.LOCALE.equals(attr.getAttributeValueType())) {
                setOriginalLocale((Locale) attr.getInternal(0), true);
            } else {
                throw new PlRuntimeException("com.sap.portal.pcd.unit.OriginalLocale is set with a value that is not of type Locale");
            }
        }
    }

    /**
     * Returns the id of the object. The id is always unique.
     */
    public byte[] getId() {
        return getHierarchyObject().getId();
    }

    /**
     * Returns the id of the parent.
     *
     * @return byte[]
     */
    byte[] getParentId() {
        return getHierarchyObject().getParentId();
    }

    /**
     * Returns the atomic name of the object.
     *
     * @return String
     */
    public String getAtomicName() {
        return getHierarchyObject().getAtomicName();
    }

    /**
     * Returns the fully qualified name of the object
     */
    public PcdName getName() {
        return getHierarchyObject().getName();
    }

    /**
     * Returns the fully qualified name of the object which can be used to identify the object during trace messages.
     *
     * @return String if a PcdName is set for this object, the PcdName for this object will be returned
     *         else "name unknown" will be returned
     */
    public String getNameForTrace() {
        String returnName = null;
        try {
            PcdName objName = getName();

            // A null name gives null, not "name unknown". Only a missing hierarchy object yields
            // that text.
            if (objName != null) {
                returnName = objName.toString();
            }
        } catch (PlRuntimeException e) {
            /*
            * a PlRuntimeException will be thrown when no hierarchy object is available.
            * Ignore the exception and return "name unknown" instead.
            */
            returnName = UNKNOWN_OBJECT_NAME;
        }

        return returnName;
    }

    /**
     * Returns the fully-qualified name of the parent object.
     */
    public PcdName getParentName() {
        return getHierarchyObject().getParentName();
    }

    /**
     * Returns the object type.
     *
     * @return IPlObjectType
     */
    public IPlObjectType getObjectType() {
        return getHierarchyObject().getObjectType();
    }

    /**
     * Returns the id of the XFS type.
     */
    public byte getXfsType() {
        return getHierarchyObject().getXfsType();
    }

    /**
     * Returns the object class.
     */
    public String getObjectClass() {
        if (hierObject instanceof HierarchyObject) {
            return getHierarchyObject().getObjectClass();
        } else {
            return ((HierarchyCoreObject) hierObject).objectClass;
        }
    }

    /**
     * Retrieves the unit attributes. If they are not yet in memory, they are read
     * from the database and kept read-only.
     *
     * @param transactionHandle the transaction handle whose connection is used, or null to use a non-JTA connection
     * @return unit attributes as a PlAttributes object
     * @throws PlException
     */
    public final PlAttributes getUnitAttributes(TransactionHandle transactionHandle) throws PlException {
        // The factory is fetched before the check because it is needed both for the connection and
        // for the table read.
        PlFactory factory = PlFactory.getInstance();

        // Double-checked lazy load. The inner check stops two threads that both saw null from
        // reading the table twice. The loaded set is made read-only, so callers must go through
        // modifyUnitAttributes, which replaces unitAttrs with a new clone.
        if (unitAttrs == null) {
            synchronized (this) {
                if (unitAttrs == null) {
                    Connection conn = null;
                    // With a handle, its connection is used and left open for the transaction.
                    // Without one, a non-JTA connection is opened here and must be closed in
                    // finally.
                    if (transactionHandle != null) {
                        conn = transactionHandle.getConnection();
                    } else {
                        conn = factory.getNonJtaConnection();
                    }
                    try {
                        unitAttrs = factory.getUnitAttributesTable().selectById(conn, getId());
                        unitAttrs.setReadOnly(true);
                    } catch (SQLException sqlex) {
                        throw new PlException(sqlex);
                    } finally {
                        // Only the connection opened here is closed. Closing the handle's
                        // connection would break the caller's transaction.
                        if (transactionHandle == null) {
                            factory.getUtilities().closeConnection(conn);
                        }
                    }
                }
            }
        }

        return unitAttrs;
    }

    /**
     * Returns the unit attributes from memory. No database access is performed
     * to retrieve the attribute values.
     */
    public final PlAttributes getUnitAttributesInternal() {
        return unitAttrs;
    }

    /**
     * Returns true if the object is the root of a unit subtree-segment or a plain folder.
     *
     * @return true if the object represents a unit or a plain folder
     */
    public boolean isUnitHeaderOrPlainFolder() {
        return isSubtreeSegmentRoot() || PlBinaryId.NO_UNIT.hasBinaryValue(getSubtreeSegmentRootId());
    }

    /**
     * Modifies the unit attributes to the list of specified modification items.
     * This operation is allowed only if the object is the root of a unit subtree-segment
     * or a plain folder.
     *
     * @throws  NamingException if a naming exception is encountered
     */
    public final void modifyUnitAttributes(TransactionHandle transactionHandle,
            ModificationItem[] mods, PlObject subtreeSegmentRoot) throws NamingException {
        // Unit attributes exist only on a unit header or a plain folder, meaning an object whose
        // subtree segment root id is NO_UNIT.
        if (!isUnitHeaderOrPlainFolder()) {
            throw new InvalidAttributesException("cannot modify unit attribute if the object is no unit header or plain folder, id = " + this.getId());
        }

        assertNoWriteProtectViolation();

        // Copy-on-write: work on a shallow clone so the read-only set in unitAttrs, which other
        // readers may hold, stays unchanged until the final swap.
        PlAttributes attrsClone = getUnitAttributesForModification();

        for (int i = 0; i < mods.length; i++) {
            ModificationItem mod = mods[i];

            PlAttribute attr = (PlAttribute) mod.getAttribute();

            // Each touched attribute is replaced by its own clone first, so in-place edits do not
            // reach the PlAttribute shared with the old set.
            cloneAttributeIfExisting(attrsClone, attr.getID());

            modifyUnitAttributeInternal(transactionHandle, mod.getModificationOp(), attrsClone, attr, subtreeSegmentRoot);
        }

        // a new clone is created - therefore this new clone's attributes must become readonly
        attrsClone.setReadOnly(true);

        // The swap makes all applied modifications visible at once.
        unitAttrs = attrsClone;
    }

    /**
     * Modifies the unit attributes in a manner according to the given <code>mod_op</code>. It allows the
     * client to specify a list of attributes with the same modification applied to all of them.
     * This operation is allowed only if the object is the root of a unit subtree-segment
     * or a plain folder.
     *
     * @throws  NamingException if a naming exception is encountered
     */
    public final void modifyUnitAttributes(TransactionHandle transactionHandle,
            int modOp, PlAttributes attrs, PlObject subtreeSegmentRoot) throws NamingException {
        if (!isUnitHeaderOrPlainFolder()) {
            throw new InvalidAttributesException("cannot modify unit attribute if the object is no unit header or plain folder, id = " + this.getId() + ", name = " + this.getNameForTrace());
        }

        assertNoWriteProtectViolation();

        PlAttributes attrsClone = getUnitAttributesForModification();

        NamingEnumeration<Attribute> attributeEnum = attrs.getAll();
        while (attributeEnum.hasMoreElements()) {
            PlAttribute attr = (PlAttribute) attributeEnum.nextElement();

            cloneAttributeIfExisting(attrsClone, attr.getID());

            modifyUnitAttributeInternal(transactionHandle, modOp, attrsClone, attr, subtreeSegmentRoot);
        }

        // a new clone is created - therefore this new clone's attributes must become readonly
        attrsClone.setReadOnly(true);

        unitAttrs = attrsClone;
    }

    /**
     * Modifies a single unit attribute in a manner specified by <code>mod_op</code>.
     * This operation is allowed only if the object is the root of a unit subtree-segment
     * or a plain folder.
     *
     * @throws  NamingException if a naming exception is encountered
     */
    public final void modifyUnitAttribute(TransactionHandle transactionHandle, int op, PlAttribute attr, PlObject subtreeSegmentRoot) throws NamingException {
        if (!isUnitHeaderOrPlainFolder()) {
            throw new InvalidAttributesException("cannot modify unit attribute if the object is no unit header or plain folder, id = " + getId() + ", name = " + getNameForTrace());
        }

        assertNoWriteProtectViolation();

        PlAttributes attrsClone = getUnitAttributesForModification();

        cloneAttributeIfExisting(attrsClone, attr.getID());

        modifyUnitAttributeInternal(transactionHandle, op, attrsClone, attr, subtreeSegmentRoot);

        // a new clone is created - therefore this new clone's attributes must become readonly
        attrsClone.setReadOnly(true);

        unitAttrs = attrsClone;
    }

    /*
    * private helper method for adding/modifying/removing a single unit attribute.
    * it handles the modOp and forward the action to the PlAttributes object.
    * besides it takes care about transactionHandle.setModifEntryModifyUnitAttribute(...) - if needed
    *
    */
    private final void modifyUnitAttributeInternal(
        TransactionHandle transactionHandle,
        int modOp, PlAttributes attrs, PlAttribute attr, PlObject subtreeSegmentRoot) throws NamingException {
        // Every unit attribute holds exactly one value, so add and replace reject any other size,
        // including zero.
        switch (modOp) {
        case DirContext.ADD_ATTRIBUTE:
            if (attr.size() != 1) {
                throw new InvalidAttributeValueException("unit attributes must have exactly one value, size=" + attr.size());
            }
            // Add fails on an existing id. Replace is used to overwrite.
            if (attrs.get(attr.getID()) != null) {
                throw new AttributeInUseException("Try to add an attribute which is already in use, ID=" + attr.getID());
            }
            attrs.put(attr);
            if (transactionHandle != null) {
                transactionHandle.setModifEntryModifyUnitAttribute(this, attr, DirContext.ADD_ATTRIBUTE, subtreeSegmentRoot);
            }
            break;
        case DirContext.REPLACE_ATTRIBUTE:
            if (attr.size() != 1) {
                throw new InvalidAttributeValueException("unit attributes must have exactly one value, size" + attr.size());
            }
            // The existence check must happen before put; after put the attribute always exists,
            // and the wrong entry kind would be registered.
            boolean existing = attrs.get(attr.getID()) != null;
            attrs.put(attr);

            if (transactionHandle != null) {
                // Replacing a missing unit attribute is recorded as an ADD, and replacing an
                // existing one with op code 4, the same code the general attribute path uses for
                // an update.
                if (!existing) {
                    transactionHandle.setModifEntryModifyUnitAttribute(this, attr, DirContext.ADD_ATTRIBUTE, subtreeSegmentRoot);
                } else {
                    transactionHandle.setModifEntryModifyUnitAttribute(this, attr, 4, subtreeSegmentRoot);
                }
            }
            break;
        case DirContext.REMOVE_ATTRIBUTE:
            // Removing a missing unit attribute throws, unlike general attributes, where removing
            // values from a missing attribute does nothing.
            if (attrs.get(attr.getID()) == null) {
                throw new PcdNamingException("Try remove an attribute which does not exist, ID=" + attr.getID());
            } else {
                attrs.remove(attr.getID());
            }
            if (transactionHandle != null) {
                transactionHandle.setModifEntryModifyUnitAttribute(this, attr, DirContext.REMOVE_ATTRIBUTE, subtreeSegmentRoot);
            }
            break;

        default:
            // Any op other than the three DirContext constants is rejected before anything is
            // written.
            throw new PlRuntimeException("no such modification operation, op=" + modOp);
        }
    }

    /**
     * Changes the objectClass of the object.
     * During this change all attributes and links of the object remain unchanged.
     *
     * @param transactionHandle
     * @param objectClass       new objectClass
     * @param subtreeSegmentRoot if the target object is part of a multi-segment unit, this is the unit root,
     *                           otherwise it is null
     */
    public void setObjectClass(TransactionHandle transactionHandle, String objectClass, PlObject subtreeSegmentRoot) {
        // Same handle rule as setDeltaLinkState: it is used only for persistable objects and must
        // then be non-null.
        getHierarchyObject().setObjectClass(objectClass);
        if (isPersistable()) {
            transactionHandle.setModifEntryUpdateObjectHeader(this, subtreeSegmentRoot);
        }
    }

    /**
     * Tells whether the folder object is a segment root for a
     * multi-segment-unit or a 1-segment-unit.
     *
     * @return true if the folder represents a unit
     */
    public boolean isSubtreeSegmentRoot() {
        return getHierarchyObject().isSubtreeSegmentRoot();
    }

    /**
     * Returns a copy of the attributes array without the non-persistable attributes.
     */
    public PlAttributes[] getAttributesCopyWithoutNonPersistableAttrs() {
        // Attribute objects are shared, not cloned. Only non-persistable entries are left out, and
        // empty slots stay null.
        final PlAttributes[] resultAttrsArray = new PlAttributes[DELTA_LINK_TYPE_REMOVE + 1];

        final PlAttributes[] attributesArray = getAttributesArray();
        for (int i = 0; i < DELTA_LINK_TYPE_REMOVE + 1; i++) {
            PlAttributes attrs = attributesArray[i];
            if (attrs != null) {
                PlAttributes attrsCopy = new PlAttributes();
                NamingEnumeration<Attribute> attributeEnum = attrs.getAll();
                while (attributeEnum.hasMoreElements()) {
                    PlAttribute attr = (PlAttribute) attributeEnum.nextElement();
                    if (attr.getPersistable()) {
                        attrsCopy.put(attr);
                    }
                }
                resultAttrsArray[i] = attrsCopy;
            }
        }

        return resultAttrsArray;
    }

    /**
     * Sets the id of the root-folder of the unit of the object.
     */
    void setSubtreeSegmentRootId(final byte[] subtreeSegmentRootId) {
        getHierarchyObject().setSubtreeSegmentRootId(subtreeSegmentRootId);
    }

    /**
     * Deletes this object.
     *
     * @param transactionHandle   transaction handle from higher level
     * @param subtreeSegmentRoot if the target object is part of a multi-segment unit, this is the unit root,
     *                           otherwise it is null
     * @throws WriteProtectException attempt to update or delete irreversibly protected PCD object
     */
    public void destroy(TransactionHandle transactionHandle, PlObject subtreeSegmentRoot) throws WriteProtectException {
        PlFactory factory = PlFactory.getInstance();

        // Write protection is checked before the initial-context check and before anything is
        // registered.
        factory.assertWriteProtectNotActivated(this);

        // NO_PARENT marks the initial context, which can never be deleted or renamed.
        if (PlBinaryId.NO_PARENT.hasBinaryValue(getParentId())) {
            // don't delete initial context
            throw new PlRuntimeException("cannot destroy initial context");
        }

        // false means only this object, not a whole unit, is deleted.
        transactionHandle.setModifEntryDeleteObject(this, false, subtreeSegmentRoot);
    }

    /**
     * Deletes this object, which must be a unit root.
     *
     * @param transactionHandle transaction handle from higher level
     * @throws WriteProtectException attempt to update or delete irreversibly protected PCD object
     */
    public void destroyUnit(TransactionHandle transactionHandle) throws WriteProtectException {
        PlFactory factory = PlFactory.getInstance();

        factory.assertWriteProtectNotActivated(this);

        // Only a segment root can be deleted as a unit. Other objects go through destroy().
        if (!isSubtreeSegmentRoot()) {
            throw new PlRuntimeException("destroyUnit: object is no unit");
        }

        if (PlBinaryId.NO_PARENT.hasBinaryValue(getParentId())) {
            // don't delete initial context
            throw new PlRuntimeException("cannot destroy initial context");
        }

        // The unit deletes itself as its own subtree segment root.
        transactionHandle.setModifEntryDeleteObject(this, true, this);
    }

    public byte[] getSubtreeSegmentRootId() {
        return getHierarchyObject().getSubtreeSegmentRootId();
    }

    /**
     * Returns the hierarchy object.
     */
    public HierarchyObject getHierarchyObject() {
        if (hierObject instanceof HierarchyObject) {
            return (HierarchyObject) hierObject;
        } else {
            PlFactory factory = PlFactory.getInstance();
            final PlRuntimeException e = new PlRuntimeException("unexpected class cast exception");
            factory.getTrace().severe(factory.getTraceLocationRead(), "class cast exception in getHierarchyObject()", e);
            throw e;
        }
    }

    /**
     * Returns whether a hierarchy object is assigned to the PlObject.
     * Otherwise only the delta link state and the object class are available.
     */
    public boolean hasHierarchyObject() {
        return (hierObject instanceof HierarchyObject);
    }

    /**
     * Sets the attributes. The delta-link state of the parent object is allowed to
     * change.
     *
     * @param transactionHandle             the transaction handle to use or null when the tx handling should be skipped
     * @param deltaLinkType   the type of the delta-link - 0 for a regular object
     * @param attrs           the attributes to set. If the attribute parameter is null and deltaLinkType is 0 an
     *                        empty PlAttributes will be set
     * @param subtreeSegmentRoot if the target object is part of a multi-segment unit, this is the unit root,
     *                           otherwise it is null
     */
    public void setAttributes(TransactionHandle transactionHandle, int deltaLinkType, PlAttributes attrs, PlObject subtreeSegmentRoot) {
        PlAttributes auxAttrs = null;
        if (attrs == null && deltaLinkType == DELTA_LINK_TYPE_REPLACE) {
            auxAttrs = new PlAttributes();
        } else {
            auxAttrs = attrs;
        }

        // deltaLinkType is used directly as the array index, so only 0..2 (REPLACE, ADD, REMOVE)
        // are valid. Null is stored for ADD and REMOVE, but slot 0 always receives a set.
        getAttributesArray()[deltaLinkType] = auxAttrs;

        // handle original locale
        if (originalLocale != null && auxAttrs != null) {
            auxAttrs.setOriginalLocale(originalLocale);
        }

        // A null handle or a non-persistable object changes memory only. Otherwise the whole
        // object is marked for rewrite, not a single attribute change.
        if (isPersistable() && transactionHandle != null) {
            transactionHandle.setModifEntryRewriteObject(this, subtreeSegmentRoot);
        }
    }

    /**
     * Sets the hierarchy object and stores its object class in the objectclass attribute.
     */
    private void setHierarchyObject(HierarchyObject hierarchyObject) {
        // The ObjectClass attribute in slot 0 is always rewritten from the hierarchy object, so it
        // stays in line with getObjectClass().
        this.hierObject = hierarchyObject;

        String objectClass;
        // A name with zero components is the initial context, which always gets the GlContext
        // class whatever the hierarchy object says.
        if (this.getName().size() == 0) {
            // the initial context gets a fixed object class
            objectClass = "com.sap.portal.pcd.gl.GlContext";
        } else {
            objectClass = getObjectClass();
            // A null object class is stored as an empty string so the attribute can still be
            // created.
            if (objectClass == null) {
                objectClass = "";
            }
        }
        final PlAttribute oc = PlFactory.getInstance().getAttributeFactory()
                .createPlAttribute("com.sap.portal.pcd.gl.ObjectClass",
                                   PcdAttributeValueType.STRING, true, objectClass, false);
        // getAttributes creates slot 0 if it is still null, so this works in the hierarchy-object
        // constructor, where attrsArray was never set.
        getAttributes(DELTA_LINK_TYPE_REPLACE).put(oc);

    }

    void rename(String atomicName) {
        if (PlBinaryId.NO_PARENT.hasBinaryValue(getParentId())) {
            // don't rename initial context
            throw new PlRuntimeException("cannot rename initial context");
        }

        if (atomicName == null) {
            throw new PlRuntimeException("try to create object where the atomic name is null, parentName=" + this.getParentName());
        }
        // An empty atomic name is accepted only for area ids.
        if (atomicName.length() == 0 && !PlBinaryId.isAreaId(getId())) {
            throw new PlRuntimeException("try to create object where the atomic name is empty, parentName=" + this.getParentName());
        }

        HierarchyObject hierarchyObject = getHierarchyObject();
        PcdName name = hierarchyObject.getName();
        int size = name.size();
        if (name.size() < 1) {
            throw new PlRuntimeException("cannot rename object with empty name");
        }
        // Only the last name component is replaced. Example: a/b/c renamed to x gives a/b/x,
        // keeping the parent prefix a/b.
        final PcdName newName = (PcdName) name.getPrefix(size - 1);
        try {
            newName.add(atomicName);
        } catch (InvalidNameException e) {
            throw new PlRuntimeException("unexpected InvalidNameException when renaming object", e);
        }
        // The new name is made read-only before it is set, matching names that setNameReadOnly
        // already locked.
        newName.setReadOnly();
        hierarchyObject.setName(newName);
    }

    /**
     * Returns the attributes for a particular type of a delta-link.
     */
    public final PlAttributes getAttributes(int deltaLinkType) {
        final PlAttributes[] attributesArray = getAttributesArray();
        // Only the regular set is created on demand. The add and remove delta-link slots may
        // return null.
        if (deltaLinkType == DELTA_LINK_TYPE_REPLACE && attributesArray[deltaLinkType] == null) {
            attributesArray[deltaLinkType] = new PlAttributes();
        }

        return attributesArray[deltaLinkType];
    }

    /**
     * Returns the PlAttributes array.
     */
    final PlAttributes[] getAttributesArray() {
        if (attrsArray == null) {
            // The array always has DELTA_LINK_TYPE_REMOVE + 1 = 3 slots, one per delta-link type.
            attrsArray = new PlAttributes[DELTA_LINK_TYPE_REMOVE + 1];
        }

        return attrsArray;
    }

    /**
     * Returns a copy of the attributes array. Each of the PlAttributes object of the array is
     * a clone of the corresponding object from the original array.
     */
    public final PlAttributes[] getAttributesArrayCloned() {
        final PlAttributes[] theArray = getAttributesArray();
        final PlAttributes[] attrsArrayCloned = new PlAttributes[DELTA_LINK_TYPE_REMOVE + 1];
        for (int i = 0; i < DELTA_LINK_TYPE_REMOVE + 1; i++) {
            if (theArray[i] != null) {
                // Uses the PlAttributes clone(), unlike the constructor, which uses deepClone().
                attrsArrayCloned[i] = (PlAttributes) theArray[i].clone();
            }
        }
        return attrsArrayCloned;
    }

    void setNameReadOnly() {
        if (hierObject instanceof HierarchyObject) {
            ((HierarchyObject) hierObject).getName().setReadOnly();
        } else {
            throw new PlRuntimeException("hierarchy object is not an instance of HierarchyObject when trying to set name read-only");
        }
    }

    /**
     *
     * @param readOnly if true, then the Name and all attributes are set to read-only. otherwise
     *                 the readonly flag of the attributes is set to false.
     */
    void setReadOnly(boolean readOnly) {
        // Names are only ever locked here. setReadOnly(false) leaves the name read-only and
        // unlocks only the attribute sets.
        if (readOnly) {
            setNameReadOnly();
        }

        final PlAttributes[] theAttrsArray = getAttributesArray();
        for (int i = 0; i < DELTA_LINK_TYPE_REMOVE + 1; i++) {
            if (theAttrsArray[i] != null) {
                theAttrsArray[i].setReadOnly(readOnly);
            }
        }
    }

    /**
     * Returns true if the PlObject (or a part of it) is in readonly state.
     */
    public boolean getReadOnly() {
        final PlAttributes[] theAttrsArray = getAttributesArray();
        // One read-only slot is enough to report the whole object as read-only.
        for (int i = 0; i < DELTA_LINK_TYPE_REMOVE + 1; i++) {
            if (theAttrsArray[i] != null && theAttrsArray[i].getReadOnly()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the PlObject as persistable or non-persistable. If the PlObject
     * is set as non-persistable no transaction handling will be done thereafter.
     */
    public void setPersistable(boolean persistable) {
        this.persistable = persistable;
    }

    /**
     * Gets the information if the current PlObject is persistable or non-persistable.
     */
    public boolean isPersistable() {
        return persistable;
    }

    /**
     * Modifies the attributes to the list of specified modification items.
     *
     * @throws AttributeInUseException         when an attempt is made to add an attribute that is already in use
     * @throws NamingException if any other naming exception is encountered
     * @param transactionHandle the transaction handle to use or null when the tx handling should be skipped
     * @param deltaLinkType the type of the delta-link - 0 for a regular object
     * @param mods the attributes to modify
     * @param subtreeSegmentRoot
     */
    public void modifyAttributes(TransactionHandle transactionHandle, int deltaLinkType, ModificationItem[] mods, PlObject subtreeSegmentRoot) throws NamingException {
        assertNoWriteProtectViolation();

        // Same copy-on-write pattern as for unit attributes. Work on a shallow clone and swap it
        // into the slot at the end, so readers of the old set are unaffected and a failure leaves
        // the slot unchanged.
        PlAttributes attrsClone = getAttributesForModification(deltaLinkType);

        int length = mods.length;
        for (int i = 0; i < length; i++) {
            ModificationItem modItem = mods[i];

            // Null entries in mods are skipped.
            if (modItem != null) {
                PlAttribute attr = null;

                /*
                * The attribute of the ModificationItem is either a PlAttribute itself or
                * a PlAttributeWrapper around it. In the latter case the wrapped PlAttribute is taken.
                */
                final Object obj = modItem.getAttribute();
                if (obj instanceof PlAttributeWrapper) {
                    attr = ((PlAttributeWrapper) obj).getInternalObject();
                } else
                    attr = (PlAttribute) obj;

                cloneAttributeIfExisting(attrsClone, attr.getID());

                int mod_op = modItem.getModificationOp();

                // getReadOnly() is read on the object before the swap. modifyAttributeInternal
                // restores that state on the clone and the touched attributes.
                modifyAttributeInternal(this, transactionHandle, mod_op, deltaLinkType, attrsClone, attr, subtreeSegmentRoot, getReadOnly(), originalLocale);
            }
        }

        // important step: the new attribute set becomes the attribute set for the PlObject!
        getAttributesArray()[deltaLinkType] = attrsClone;
    }

    private static void cloneAttributeIfExisting(PlAttributes attrs, String attrId) {
        if (attrs != null) {
            Object originalAttribute = attrs.get(attrId);

            if (originalAttribute != null) // If this PlAttribute was already contained in the PlAttributes
            { // then a clone of this PlAttribute is stored in the PlAttributes.
                // putNoReadonlyCheck is needed because the shallow clone may still be flagged
                // read-only. cloneKeepReadOnlyFlag keeps the old flag so the read-only state is
                // unchanged until modifyAttributeInternal lifts it.
                attrs.putNoReadonlyCheck(((PlAttribute) originalAttribute).cloneKeepReadOnlyFlag());
            }
        }
    }

    /**
     * Modifies the attributes in a manner according to the given <code>mod_op</code>. It allows the
     * client to specify a list of attributes with the same modification applied to all of them.
     *
     * @param  mod_op           modification operation: add, replace or remove
     * @throws AttributeInUseException         when an attempt is made to add an attribute that is already in use
     * @throws NamingException if any other naming exception is encountered
     * @param transactionHandle the transaction handle to use or null when the tx handling should be skipped
     * @param deltaLinkType the type of the delta-link - 0 for an regular object
     * @param attrs             list of attributes
     * @param subtreeSegmentRoot
     */
    public void modifyAttributes(TransactionHandle transactionHandle, int mod_op, int deltaLinkType, PlAttributes attrs, PlObject subtreeSegmentRoot) throws NamingException {
        assertNoWriteProtectViolation();

        PlAttributes attrsClone = getAttributesForModification(deltaLinkType);

        NamingEnumeration<Attribute> attributeEnum = attrs.getAll();
        while (attributeEnum.hasMoreElements()) {
            PlAttribute attr = (PlAttribute) attributeEnum.nextElement();

            cloneAttributeIfExisting(attrsClone, attr.getID());

            modifyAttributeInternal(this, transactionHandle, mod_op, deltaLinkType, attrsClone, attr, subtreeSegmentRoot, getReadOnly(), originalLocale);
        }

        // important step: the new attribute set becomes the attribute set for the PlObject!
        getAttributesArray()[deltaLinkType] = attrsClone;
    }

    /**
     * Modifies an attribute in a manner specified by <code>mod_op</code>.
     *
     * @param  mod_op           modification operation: add, replace or remove
     * @throws AttributeInUseException         when an attempt is made to add an attribute that is already in use
     * @throws NamingException if any other naming exception is encountered
     * @param transactionHandle the transaction handle to use or null when the tx handling should be skipped
     * @param deltaLinkType the type of the delta-link - 0 for an regular object
     * @param attr              basic attribute
     * @param subtreeSegmentRoot
     */
    public void modifyAttribute(TransactionHandle transactionHandle, int mod_op, int deltaLinkType, PlAttribute attr, PlObject subtreeSegmentRoot) throws NamingException {
        assertNoWriteProtectViolation();

        /*
        * a clone must be created in order not to affect the original attribute set.
        * the modified PlAttribute of the clone becomes a fresh clone as well.
        */
        PlAttributes attrsClone = getAttributesForModification(deltaLinkType);
        cloneAttributeIfExisting(attrsClone, attr.getID());

        modifyAttributeInternal(this, transactionHandle, mod_op, deltaLinkType, attrsClone, attr, subtreeSegmentRoot, getReadOnly(), originalLocale);

        // important step: the new attribute set becomes the attribute set for the PlObject!
        getAttributesArray()[deltaLinkType] = attrsClone;
    }

    /*
    * Returns a shallow clone of the PlAttributes in order to be modifiable when the current one is read only.
    */
    private PlAttributes getAttributesForModification(int deltaLinkType) {
        // For slot 0 this never returns null. For the other slots an empty set is used.
        PlAttributes currentAttrs = getAttributes(deltaLinkType);
        PlAttributes attrsClone = null;

        if (currentAttrs != null) {
            attrsClone = currentAttrs.shallowClone();
        } else {
            attrsClone = new PlAttributes();
        }

        return attrsClone;
    }

    /**
     * unitAttrs may still be unloaded; then the modification starts from an empty set rather than
     * reading from the database.
     */
    private PlAttributes getUnitAttributesForModification() {
        PlAttributes currentAttrs = getUnitAttributesInternal();
        PlAttributes attrsClone = null;

        if (currentAttrs != null) {
            attrsClone = currentAttrs.shallowClone();
        } else {
            attrsClone = new PlAttributes();
        }

        return attrsClone;
    }

    /**
     * Applies the set of modifications to the given attributes without any transaction handling.
     *
     * @param  inputAttrs       input attributes to be modified
     * @param  mods             the set of modifications
     * @throws AttributeInUseException  when an attempt is made to add an attribute that is already in use
     * @throws NamingException if any other naming exception is encountered
     */
    public static void modifyAttributes(PlAttributes inputAttrs, ModificationItem[] mods) throws NamingException {
        // The set's own read-only flag is captured once and restored after each modification.
        final boolean readonly = inputAttrs.isReadOnly();
        for (int i = 0; i < mods.length; i++) {
            ModificationItem modItem = mods[i];
            if (modItem != null) {
                PlAttribute attr = (PlAttribute) modItem.getAttribute();

                cloneAttributeIfExisting(inputAttrs, attr.getID());

                int mod_op = modItem.getModificationOp();
                final Locale originalLocale;
                // Without a PlObject, only TEXT attributes get a locale, taken from the incoming
                // attribute itself.
                if (attr.hasType(PcdAttributeValueType.TEXT)) {
                    originalLocale = attr.getOriginalLocale();
                } else {
                    originalLocale = null;
                }
                // plObject and handle are null, so persistenceRelevant is false and nothing is
                // recorded in a transaction. deltaLinkType -1 is never used as an index on this
                // path.
                modifyAttributeInternal(null, null, mod_op, -1, inputAttrs, attr, null, readonly, originalLocale);
            }
        }
    }

    /**
     * Generic method for modifying a general attribute in a set of attributes.
     * Unit attributes cannot be modified through this method.
     * The original locale has to be set when modifying 'exotic' attributes of 'exotic' objects.
     * 'Exotic' attributes are those containing characters not contained in the 7-bit ASCII set.
     *
     * @param  plObject                 the object for which the attributes are modified
     * @param  transactionHandle
     * @param  mod_op                   the modification operation
     * @param  deltaLinkType            the attribute type (0 for normal attributes)
     * @param  inputAttrs               a set of attributes
     * @param  attr                     an attribute to be modified in the set
     * @param  subtreeSegmentRoot       the subtree segment root to which the attribute belongs
     * @param  readOnly                 flag indicating if the attributes are set to readonly
     * @param  theOriginalLocale        original locale to be set to an attribute if 'exotic' objects are modified
     * @throws AttributeModificationException when an attribute with the same id but another value type exists
     * @throws NamingException if any other naming exception is encountered
     */
    private static void modifyAttributeInternal(PlObject plObject,
        TransactionHandle transactionHandle, int mod_op, int deltaLinkType,
        PlAttributes inputAttrs, PlAttribute attr, PlObject subtreeSegmentRoot,
        boolean readOnly, Locale theOriginalLocale) throws NamingException {
        // Unit attribute ids are refused here; they must go through modifyUnitAttribute(s), which
        // keep the one-value rule and use unitAttrs.
        if (PlUtilities.getInstance().isUnitAttributeId(attr.getID())) {
            throw new InvalidAttributesException("Change to unit attributes not possible through plObject method; use IUnit.modifyUnitAttributes instead!");
        }

        PcdAttributeValueType attrValType = attr.getAttributeValueType();
        String attrId = attr.getID();

        // Transaction entries are written only when the object and the attribute are both
        // persistable. Non-persistable attributes change only in memory.
        boolean persistenceRelevant = plObject != null && plObject.isPersistable() && attr.getPersistable();

        // only for the current modification the inputAttrs and the targetAttr may not be readonly
        inputAttrs.setReadOnlyNotInherited(false);
        // Read-only is lifted only for this call and set back to the readOnly argument at the end.
        // An exception thrown in between leaves both writable.
        PlAttribute currentAttr = (PlAttribute) inputAttrs.get(attrId);
        if (currentAttr != null) {
            currentAttr.setReadOnly(false);
        }

        // A different value type is an error for add and remove, but replace may change an
        // attribute's type.
        if (currentAttr != null && attrValType != currentAttr.getAttributeValueType()
            && mod_op != DirContext.REPLACE_ATTRIBUTE) {
            StringBuffer exMessage = new StringBuffer(200);
            exMessage.append("Object has already an attribute with the same id but different attribute value type:");
            exMessage.append("\nObject-Name: ");
            String unknownNameMessage =
                "\nObject name is not available since the object is not persistable - it is a clone.";

            String nameInNamespace;
            if (plObject == null) {
                nameInNamespace = UNKNOWN_OBJECT_NAME;
            } else {
                nameInNamespace = plObject.getNameForTrace();
                if (nameInNamespace == null) {
                    nameInNamespace = UNKNOWN_OBJECT_NAME;
                }
            }

            if (UNKNOWN_OBJECT_NAME.equals(nameInNamespace)) {
                exMessage.append(unknownNameMessage);
            }
            exMessage.append(nameInNamespace);

            if (subtreeSegmentRoot != null) {
                exMessage.append("\nUnit Root name: ");
                exMessage.append(subtreeSegmentRoot.getNameForTrace());
            }
            exMessage.append("\nAttribute-Id: ");
            exMessage.append(attrId);
            exMessage.append("\nOld value type: ");
            exMessage.append(currentAttr.getAttributeValueType());
            exMessage.append("\nNew value type: ");
            exMessage.append(attrValType);

            throw new AttributeModificationException(exMessage.toString());
        }

        // Note, that deep cloning this is important and it is not sufficient to call super.clone()!!!
        PlAttribute inputAttr = (PlAttribute) attr.clone();

        if (attrValType == PcdAttributeValueType.TEXT) {
            // takes care about setting the original locale to the attribute when it is localized
            PlTextAttribute inputTextAttr = (PlTextAttribute) inputAttr;
            PlTextAttribute textAttr = (PlTextAttribute) attr;     // was not cloned before
            // The locale is set on the copy only, and may be null.
            inputTextAttr.setOriginalLocale(theOriginalLocale);

            if (mod_op == DirContext.ADD_ATTRIBUTE) {
                // An add that does not set the empty-locale text explicitly keeps the existing
                // empty-locale text. Otherwise adding other languages would drop the default text.
                boolean emptyLocaleSetExplicitly = textAttr.isEmptyLocaleSetExplicitly();

                if (currentAttr != null && !emptyLocaleSetExplicitly) {
                    String currentEmptyLocaleText = currentAttr.get(IPcdAttribute.EMPTY_LOCALE);
                    if (currentEmptyLocaleText != null) {
                        // take over from current text attribute
                        inputAttr.set(IPcdAttribute.EMPTY_LOCALE, currentEmptyLocaleText);
                    }
                }
            }
        }

        switch (mod_op) {
        case DirContext.ADD_ATTRIBUTE:
            // For a new attribute the copy is stored. For an existing one, its values are merged
            // into currentAttr and inputAttr is discarded.
            if (currentAttr == null) {
                inputAttrs.put(inputAttr);

                if (persistenceRelevant && transactionHandle != null) {
                    transactionHandle.setModifEntryModifyGeneralAttribute(plObject,
                        deltaLinkType, attr, DirContext.ADD_ATTRIBUTE, subtreeSegmentRoot);
                }
            } else {
                NamingEnumeration<? extends Object> attributeEnum = (NamingEnumeration<? extends Object>) inputAttr.getAll();
                // Text values are locale-text pairs, so set() replaces the text per locale instead
                // of adding a second value.
                if (attrValType == PcdAttributeValueType.TEXT) {
                    while (attributeEnum.hasMoreElements()) {
                        PlLocaleTextPair localeTextPair = (PlLocaleTextPair) attributeEnum.nextElement();
                        currentAttr.set(localeTextPair.getLocale(), localeTextPair.getText());
                    }
                } else {
                    while (attributeEnum.hasMoreElements()) {
                        currentAttr.add(attributeEnum.nextElement());
                    }
                }

                if (persistenceRelevant && transactionHandle != null) {
                    // Op code 4 marks an update of an existing attribute in the transaction, as
                    // opposed to ADD or REMOVE.
                    transactionHandle.setModifEntryModifyGeneralAttribute(plObject,
                        deltaLinkType, attr, 4, subtreeSegmentRoot);
                }
            }
            break;

        case DirContext.REPLACE_ATTRIBUTE:
            // Replace always removes and re-puts, whether or not the attribute existed, and is
            // always recorded as an update (4), not an add.
            inputAttrs.remove(attrId);
            inputAttrs.put(inputAttr);
            if (persistenceRelevant && transactionHandle != null) {
                transactionHandle.setModifEntryModifyGeneralAttribute(plObject,
                    deltaLinkType, inputAttr, 4, subtreeSegmentRoot);
            }
            break;

        case DirContext.REMOVE_ATTRIBUTE:
            // an attribute without values removes the whole attribute
            if (inputAttr.size() == 0) {
                inputAttrs.remove(attrId);
                if (persistenceRelevant && transactionHandle != null) {
                    transactionHandle.setModifEntryModifyGeneralAttribute(plObject,
                        deltaLinkType, attr, DirContext.REMOVE_ATTRIBUTE, subtreeSegmentRoot);
                }
            } else if (currentAttr != null) {
                NamingEnumeration<? extends Object> attributeEnum = (NamingEnumeration<? extends Object>) inputAttr.getAll();
                if (attrValType == PcdAttributeValueType.TEXT) {
                    while (attributeEnum.hasMoreElements()) {
                        PlLocaleTextPair localeTextPair = (PlLocaleTextPair) attributeEnum.nextElement();
                        Locale locale = localeTextPair.getLocale();
                        // The empty-locale text is never removed by value removal. Only removing
                        // the whole attribute drops it.
                        if (!locale.equals(IPcdAttribute.EMPTY_LOCALE)) {
                            currentAttr.remove(localeTextPair.getLocale());
                        }
                    }
                } else {
                    while (attributeEnum.hasMoreElements()) {
                        currentAttr.remove(attributeEnum.nextElement());
                    }
                }

                if (persistenceRelevant && transactionHandle != null) {
                    transactionHandle.setModifEntryModifyGeneralAttribute(plObject,
                        deltaLinkType, attr, 4, subtreeSegmentRoot);
                }
            }
            break;

        default:
            throw new IllegalStateException("no such modification operation " + mod_op);
        }

        // Always true after the clone above, so the stored copy gets the requested read-only
        // state.
        if (inputAttr != attr) {
            inputAttr.setReadOnly(readOnly);
        }
        inputAttrs.setReadOnlyNotInherited(readOnly);
        if (currentAttr != null) {
            currentAttr.setReadOnly(readOnly);
        }
    }

    public String toString() {
        StringBuffer strbuf = new StringBuffer();

        String origLocaleString = "null";
        if (this.getOriginalLocale() != null) {
            origLocaleString = this.getOriginalLocale().toString();
        }
        strbuf.append(";Original Locale = ").append(origLocaleString);

        if (this.hierObject != null) {
            strbuf.append(this.hierObject.toString());
        }

        PlAttributes[] attrsarray = getAttributesArray();

        // The identity hash lets a trace show whether two objects share the same attributes array.
        strbuf.append(";Attributes array ").append(attrsarray.hashCode());
        for (int i = 0; i < DELTA_LINK_TYPE_REMOVE + 1; i++) {
            PlAttributes attrs = getAttributesArray()[i];
            if (attrs != null) {
                strbuf.append(";Attributes[" + i + "]=");
                strbuf.append(attrs.toString());
            }
        }

        return strbuf.toString();
    }

    private void assertNoWriteProtectViolation() throws WriteProtectException {
        PlFactory factory = PlFactory.getInstance();

        factory.assertWriteProtectNotActivated(this);
    }

    /**
     * Prints the object, its original locale, its unit attributes and its attributes to standard output.
     */
    public void print() {
        messageOut("Object Name = " + getNameForTrace());

        // Throws for a clone cut down to a core object, since it has no hierarchy object.
        getHierarchyObject().print();

        String origLocaleString = "null";
        if (this.getOriginalLocale() != null) {
            origLocaleString = this.getOriginalLocale().toString();
        }
        messageOut("Original Locale = " + origLocaleString);

        // print out the unit attributes
        TransactionHandleWrapper handleWrapper = null;
        try {
            // A new transaction is used because getUnitAttributes may read from the database.
            // Commit, or rollback on a NamingException, is followed by leave in every case.
            handleWrapper = TransactionHandleFactory.getInstance().requireNewTransactionHandle();
            final PlAttributes theUnitAttrs = getUnitAttributes(handleWrapper.getHandle());
            messageOut("Unit attributes");
            theUnitAttrs.print();
            handleWrapper.commit();
        } catch (NamingException e) {
            if (handleWrapper != null) {
                handleWrapper.rollback();
            }
            throw new PlRuntimeException("unexpected Exception when printing object", e);
        } finally {
            if (handleWrapper != null) {
                handleWrapper.leave();
            }
        }

        PlAttributes[] attrsarray = getAttributesArray();
        messageOut("Attributes array " + attrsarray.hashCode());
        for (int i = 0; i < DELTA_LINK_TYPE_REMOVE + 1; i++) {
            PlAttributes attrs = getAttributesArray()[i];
            if (attrs != null) {
                messageOut("Attributes[" + i + "]");
                attrs.print();
            }
        }
    }

    void messageOut(String message) {
        System.out.println(message);
    }
}
