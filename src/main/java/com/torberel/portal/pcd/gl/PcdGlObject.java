/*
 * Serves as the abstract base for a node in the portal content directory. Each instance pairs a
 * persistent object with a JNDI environment table. Reads and writes check the caller's permission
 * first and then pass the work to the persistent object. When the caller passes no transaction, a
 * write opens its own, then commits it or rolls it back. Version-control checks run before edits,
 * creation and deletion. The class also hands out transport handlers and forwards change events to
 * its own observers. The static init must run before instances are used, because tracing and user
 * lookup read the shared static fields that init sets.
 */
package com.torberel.portal.pcd.gl;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.internal.IDiExtendedUnit;
import com.torberel.portal.pcd.gl.internal.IDiProxy;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.notif.filtered.IFilteredObservable;
import com.torberel.portal.pcd.gl.transport.PcdGlTextTransportManager;
import com.torberel.portal.pcd.gl.transport.PcdGlTransportManager;
import com.torberel.portal.pcd.gl.transport.PcdTransportLockHandler;
import com.torberel.portal.pcd.gl.util.WeakSet;
import com.torberel.portal.pcd.gl.xfs.notif.filtered.XfsFilteredNotificationEngine;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributeWrapper;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipalFactory;
import com.torberel.portal.transport.IExportHandler;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ILockHandler;
import com.torberel.portal.transport.IModifiableTransportHandlerFactory;
import com.torberel.portal.transport.RepositoryAccessControlException;
import com.torberel.portal.transport.TransportException;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;

public abstract class PcdGlObject implements IModifiableTransportHandlerFactory, IFilteredObservable, IObserver, IPcdProtectable {

    /**
     * Shared by all instances and set only by init. Methods that trace, such as
     * getAttributesInternal and observe, throw NullPointerException if init has not run or destroy
     * has cleared it.
     */
    protected static ITrace trace;

    protected static ILocation adminLocation;

    protected static ILocation accessLocation;

    protected static ILocation aspectLocation;

    /**
     * Turns the UM principal object from getUmUser into a user name or principal id. getUserName
     * and getUserId pass it null when the environment has no principal object.
     */
    protected static IPortalPrincipalFactory principalFactory; // the
    // PrincipalFactory

    protected static Category SYS_SEC_CATEGORY = Category.SYS_SECURITY;

    /**
     * Used with SYS_SEC_CATEGORY to log failed permission checks. Read checks log at info level
     * and write checks log at warning level, each with the object name, the permission and the
     * user name.
     */
    protected static Location LOCATION = Location.getLocation("Gl.Access");

    /**
     * Copies the trace, principal factory and locations from the Pcd and GlConfiguration
     * singletons into the static fields. destroy clears them again.
     */
    public static void init () {
        Pcd pcd = Pcd.getInstance();
        trace = pcd.getTrace();
        principalFactory = pcd.getPrincipalFactory();
        adminLocation = pcd.getAdminLocation();
        accessLocation = GlConfiguration.getInstance().getAccessLocation();
        aspectLocation = GlConfiguration.getInstance().getAspectLocation();
    }

    // the persistent object backing this node
    protected PcdPersObject persObject;

    // JNDI naming environment
    protected Hashtable<Object, Object> environment;

    // the schema
    protected PcdSchemaEntry schemaEntry = null;

    // notification / event listeners
    protected WeakSet notificationConsumers;

    /**
     * Leaves persObject and environment null. Nearly every instance method dereferences
     * persObject, and several read environment, so a subclass using this constructor must set both
     * itself.
     */
    public PcdGlObject () {
        /*
         * nothing to do here
         */
    }

    /**
     * The environment table is stored by reference, not copied. getEnvironmentUncloned hands out
     * this same table, while getEnvironment returns a copy.
     */
    public PcdGlObject (PcdPersObject persObj, Hashtable<Object, Object> env) {
        /*
         * set the corresponding PcdPersObject as a reference into this tree
         * node and set the environment
         */
        persObject = persObj;
        environment = env;
    }

    public PcdPersObject getPersObject () {
        return persObject;
    }

    /**
     * Requires Pcd.ReadAttributes, with no exemption for schema objects. It ignores any caller
     * transaction: the handle comes from TransactionHandleFactory.getTransactionHandle. The basic
     * unit found through it is wrapped in a PcdGlUnit that shares this object's environment.
     */
    public IUnit getUnit () throws NamingException {
        if (!hasPermission("Pcd.ReadAttributes")) {
            SYS_SEC_CATEGORY.infoT(LOCATION, "Permission check failed - Object {0}, Permissions: {1}, Principal: {2}",
                new Object[] { getNameInNamespace(),
                    "Pcd.ReadAttributes", getUserName() });
            throw new PermissionControlException("Access denied",
                getNameInNamespace());
        }
        TransactionHandle txHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        IBasicUnit basicUnit = persObject.getBasicUnit(txHandle);
        return new PcdGlUnit(basicUnit, environment);
    }

    /**
     * Returns every attribute using the caller's handle. Schema objects skip the read check, so
     * they stay readable without Pcd.ReadAttributes.
     */
    public Attributes getAttributes (TransactionHandle txHandle) throws NamingException {
        // schema objects are exempt from this permission check
        if (!persObject.isSchemaObject() && !hasPermission("Pcd.ReadAttributes")) {
            SYS_SEC_CATEGORY.infoT(LOCATION, "Permission check failed - Object {0}, Permissions: {1}, Principal: {2}",
                new Object[] { getNameInNamespace(),
                    "Pcd.ReadAttributes", getUserName() });
            throw new PermissionControlException("Access denied",
                getNameInNamespace());
        }
        // Passing false asks the persistent object for a result that is not detached. Only
        // getAttributesInternal lets a caller choose otherwise.
        return persObject.getAttributes(txHandle, false);
    }

    /**
     * Public entry point that always applies the permission check and never asks for a detached
     * result. A null attrIds returns all attributes.
     */
    public Attributes getAttributes (String[] attrIds, TransactionHandle txHandle) throws NamingException {
        return getAttributesInternal(attrIds, true, false, txHandle);
    }

    /**
     * Lets subclasses skip the read-permission check or ask for a detached result. The check still
     * never applies to schema objects.
     */
    protected Attributes getAttributesInternal (String[] attrIds, boolean permissionCheck, boolean detachedReturn, TransactionHandle txHandle) throws NamingException {
        if (trace.levelIsActive(4, accessLocation)) {
            trace.message(4, accessLocation, "[PcdGlObject.getAttributesInternal] called for ", getNameInNamespace());
        }
        // schema objects are exempt from this permission check
        if (permissionCheck && !persObject.isSchemaObject() && !hasPermission("Pcd.ReadAttributes")) {
            SYS_SEC_CATEGORY.infoT(LOCATION, "Permission check failed - Object {0}, Permissions: {1}, Principal: {2}",
                new Object[] { getNameInNamespace(),
                    "Pcd.ReadAttributes", getUserName() });
            throw new PermissionControlException("Access denied",
                getNameInNamespace());
        }
        // A null array means all attributes. Any array, even an empty one, is passed on to the
        // persistent object as the list of ids to fetch.
        if (attrIds == null) {
            return persObject.getAttributes(txHandle, detachedReturn);
        } else {
            return persObject.getAttributes(txHandle, attrIds, detachedReturn);
        }
    }

    public void modifyAttributes (ModificationItem[] mods, TransactionHandle txHandle) throws NamingException {
        modifyAttributes(mods, true, txHandle);
    }

    /**
     * Runs its checks in a fixed order: root rejection, write permission, optional version-control
     * check, bound object, null array. Each check throws before any attribute is converted or any
     * transaction is opened.
     */
    public void modifyAttributes (ModificationItem[] mods, boolean versionControlCheck, TransactionHandle txHandle) throws NamingException {
        // An empty name in the namespace identifies the PCD root, whose attributes can never be
        // changed through this method.
        if (this.getNameInNamespace().equals("")) {
            throw new AttributeModificationException("Attribute modifications are not allowed for the PCD root context.");
        }
        if (!hasPermission("Pcd.WriteAttributes")) { //check is done for all objects
            SYS_SEC_CATEGORY.warningT(LOCATION, "Permission check failed - Object {0}, Permissions: {1}, Principal: {2}",
                new Object[] { getNameInNamespace(),
                    "Pcd.WriteAttributes", getUserName() });
            throw new PermissionControlException("Access denied",
                getNameInNamespace());
        }
        // Passing false skips ensureEditingAllowed entirely. The two-argument overload always
        // passes true.
        if (versionControlCheck) {
            ensureEditingAllowed(txHandle);
        }
        if (persObject == null) {
            throw new IllegalStateException("Object not bound to context");
        }
        if (mods == null) {
            throw new NamingException("ModificationItem[] is null. This is not supported.");
        }
        TransactionHandleWrapper wrapper = null;
        // convert modification items to Gl.Attribute and clone them
        ModificationItem[] clonedMods = new ModificationItem[mods.length];
        for (int i = 0; i < mods.length; i++) {
            if (mods[i] != null) {
                clonedMods[i] = new ModificationItem(mods[i].getModificationOp(), convertAttribute(mods[i].getAttribute()));
            }
        }
        // With no caller transaction, a standalone handle is required for the current UM user and
        // tagged with the environment's reporting and change-recording parameters. The wrapper is
        // non-null only in this case, and then this method owns the commit, rollback and leave.
        if (txHandle == null) {
            // inject standalone txHandle
            wrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(getUmUser());
            txHandle = wrapper.getHandle();
            addTransactionParameters(txHandle);
        }
        try {
            // A NamingException rolls back the standalone transaction and is rethrown. Commit runs
            // only when the modification returns normally. leave runs in the finally block, so an
            // unchecked exception skips both rollback and commit but still leaves.
            try {
                persObject.modifyAttributes(txHandle, clonedMods);
            } catch (NamingException ex) {
                if (wrapper != null) {
                    wrapper.rollback();
                }
                throw ex;
            }
            if (wrapper != null) {
                wrapper.commit();
            }
        } finally {
            if (wrapper != null) {
                wrapper.leave();
            }
        }
    }

    public NamingEnumeration getWhereUsedList () throws NamingException {
        return persObject.getWhereUsedList(1);
    }

    /**
     * A null filter is passed through as null. Any other Attributes is first converted so that the
     * persistent layer receives PlAttributes.
     */
    public NamingEnumeration listRelations (Attributes matchingAttributes, RelationDirection direction) throws NamingException {
        PlAttributes matchingPlAttributes = null;
        if (matchingAttributes != null) {
            matchingPlAttributes = convertAttributes(matchingAttributes);
        }
        return persObject.listRelations(matchingPlAttributes, direction);
    }

    /**
     * Returns the string form of the persistent object's name. modifyAttributes treats an empty
     * result as the PCD root.
     */
    public String getNameInNamespace () {
        return persObject.getNameInNamespace().toString();
    }

    public String getAtomicName () throws NamingException {
        return persObject.getAtomicName();
    }

    public boolean isRootOfUnit () {
        return persObject.isRootOfUnit();
    }

    public boolean isPartOfUnit () {
        return persObject.isPartOfUnit();
    }

    public IAclHandle getAclHandle () throws NamingException {
        return persObject.getAclHandle();
    }

    /**
     * Only the presence of the key matters, not its value. An entry mapped to Boolean.FALSE still
     * switches the runtime check on.
     */
    protected boolean runtimePermissionCheck () {
        return environment.containsKey("com.torberel.portal.pcd.gl.runtime_permissioncheck");
    }

    /**
     * The principal is the UM object from getUmUser, which is null when the environment holds a
     * plain user-name string.
     */
    public boolean hasPermission (String permission) throws NamingException {
        /*
         * implements IPcdProtectable: ask pcd.pl for permission for current
         * principal
         */
        return persObject.hasPermission(permission, getUmUser(), runtimePermissionCheck());
    }

    public boolean hasPermissionForPath (String permission, String pathInPcd) throws NamingException {
        /*
         * implements IPcdProtectable: ask pcd.pl for permission for current
         * principal
         */
        return persObject.hasPermissionForPath(permission, getUmUser(), pathInPcd, runtimePermissionCheck());
    }

    /**
     * A null options table throws IllegalArgumentException unwrapped. Naming failures from the
     * later checks are wrapped in a TransportException that carries the access URL if it was
     * computed by then.
     */
    private IExportHandler getExportHandler (IImportModifier importModifier, Hashtable<?, ?> theExportOptions) throws TransportException {
        if (theExportOptions == null) {
            throw new IllegalArgumentException("Parameter exportOptions must not be null.");
        }
        // Stays null until a branch computes it. A NamingException thrown before that point, for
        // example by hasPermission, produces a TransportException with a null URL.
        String accessUrl = null;
        try {

            // Objects contained in a unit that are not the root of the unit
            // cannot be exported.
            if (isPartOfUnit() && !isRootOfUnit()) {
                accessUrl = getAccessUrl();
                throw new TransportException("Object cannot be transported (object is inner part of a unit) - " + this.getNameInNamespace(),
                    (Throwable) null, accessUrl);
            }

            // Only check for read (lookup) permission on the root of the object
            // to be exported.
            if (!hasPermission("Pcd.Lookup") || !hasPermission("Pcd.ReadAttributes")) {
                accessUrl = getAccessUrl();
                throw new RepositoryAccessControlException("Cannot export object " + accessUrl + " : user "
                    + environment.get(javax.naming.Context.SECURITY_PRINCIPAL) + " has no read permission.",
                    new PermissionControlException("getExportHandler() - Access denied", getNameInNamespace()),
                    accessUrl);
            }

            String mode = (String) theExportOptions.get("com.sap.portal.transport.transport_mode");
            // The constant comes first in the comparison, so a missing mode is simply null and
            // falls through to the full transport manager. Text-only export needs only the name
            // and environment.
            if ("textonly".equals(mode)) {
                return new PcdGlTextTransportManager(new PcdName(getNameInNamespace()), environment);
            }

            accessUrl = getAccessUrl();
            // The full manager receives the tree id of the basic object, the persistent name, the
            // access URL and the optional import modifier.
            return new PcdGlTransportManager(persObject.getBasicObject().getTreeId(), getPersObject().getNameInNamespace(), accessUrl, importModifier, environment);
        } catch (javax.naming.NamingException ex) {
            throw new TransportException("PcdGlObject.getExportHandler() failed.", ex, accessUrl);
        }
    }

    /**
     * When given PlAttributes, the method replaces each entry that is not a PlAttribute with a
     * converted copy. Any other Attributes implementation is copied wholesale through the
     * PlAttributes constructor.
     */
    protected static PlAttributes convertAttributes (Attributes attributes) throws javax.naming.NamingException {
        PlAttributes convertedAttributes;
        boolean cloned = false;

        if (attributes instanceof PlAttributes) {
            convertedAttributes = (PlAttributes) attributes;
            NamingEnumeration<Attribute> attributeEnum = convertedAttributes.getAll();
            while (attributeEnum.hasMore()) {
                Attribute standardAttribute = attributeEnum.next();
                if (!(standardAttribute instanceof PlAttribute)) {
                    // The container is cloned at most once, before the first replacement of an
                    // entry that is neither a PlAttribute nor a PlAttributeWrapper. Later
                    // replacements then go into that clone.
                    if (!(standardAttribute instanceof PlAttribute) && !(standardAttribute instanceof PlAttributeWrapper) && !cloned) {
                        convertedAttributes = (PlAttributes) convertedAttributes.clone();
                        cloned = true;
                    }
                    PlAttribute plAttribute = PlFactory.getInstance().getAttributeFactory().createPlAttribute(standardAttribute);
                    convertedAttributes.put(plAttribute);
                }
            }
        } else {
            convertedAttributes = new PlAttributes(attributes);
        }
        return convertedAttributes;
    }

    /**
     * Each branch returns a different object from its input. A PlAttribute is cloned, a wrapper
     * yields a clone of its internal object, and any other attribute is rebuilt by the attribute
     * factory.
     */
    protected static IPcdAttribute convertAttribute (Attribute attribute) throws javax.naming.NamingException {
        IPcdAttribute convertedAttribute;

        if (attribute instanceof PlAttribute) {
            convertedAttribute = (PlAttribute) attribute.clone();
        } else if (attribute instanceof PlAttributeWrapper) {
            convertedAttribute = (IPcdAttribute) ((PlAttributeWrapper) attribute).getInternalObject().clone();
        } else {
            convertedAttribute = PlFactory.getInstance().getAttributeFactory().createPlAttribute(attribute);
        }
        return convertedAttribute;
    }

    // Abstract methods - need to be implemented in a derived class.

    /*
     * returns the access URL of this object
     */
    public abstract String getAccessUrl ();

    public abstract String getSchemaUrl ();

    /**
     * Needs the broader Pcd.Write permission rather than Pcd.WriteAttributes. Unlike
     * modifyAttributes, it always runs the version-control check. It uses the same
     * standalone-transaction pattern.
     */
    public void removeModifications (TransactionHandle txHandle) throws NamingException {
        if (!hasPermission("Pcd.Write")) {
            SYS_SEC_CATEGORY.warningT(LOCATION, "Permission check failed - Object {0}, Permissions: {1}, Principal: {2}",
                new Object[] { getNameInNamespace(),
                    "Pcd.Write", getUserName() });
            throw new PermissionControlException("Access denied",
                getNameInNamespace());
        }
        // Runs before any standalone handle exists. ensureEditingAllowed does not use its handle
        // argument; through getUnit it uses the factory's handle.
        ensureEditingAllowed(txHandle);

        TransactionHandleWrapper wrapper = null;
        if (txHandle == null) {
            // inject standalone txHandle
            wrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(getUmUser());
            txHandle = wrapper.getHandle();
            addTransactionParameters(txHandle);
        }
        try {
            try {
                persObject.removeModifications(txHandle);
            } catch (NamingException ex) {
                if (wrapper != null) {
                    wrapper.rollback();
                }
                throw ex;
            }
            if (wrapper != null) {
                wrapper.commit();
            }
        } finally {
            if (wrapper != null) {
                wrapper.leave();
            }
        }
    }

    /**
     * Requires Pcd.WriteAttributes and always checks version control. The attribute names go to
     * the persistent layer unchanged, including null.
     */
    public void removeAttributeModifications (String[] attrNames, TransactionHandle txHandle) throws NamingException {
        if (!hasPermission("Pcd.WriteAttributes")) {
            SYS_SEC_CATEGORY.warningT(LOCATION, "Permission check failed - Object {0}, Permissions: {1}, Principal: {2}",
                new Object[] { getNameInNamespace(),
                    "Pcd.WriteAttributes", getUserName() });
            throw new PermissionControlException("Access denied",
                getNameInNamespace());
        }
        ensureEditingAllowed(txHandle);

        TransactionHandleWrapper wrapper = null;
        if (txHandle == null) {
            // inject standalone txHandle
            wrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(getUmUser());
            txHandle = wrapper.getHandle();
            addTransactionParameters(txHandle);
        }
        try {
            try {
                // The standalone transaction is handled as in modifyAttributes: rollback on
                // NamingException, commit on success, leave always.
                persObject.removeAttributeModifications(txHandle, attrNames);
            } catch (NamingException ex) {
                if (wrapper != null) {
                    wrapper.rollback();
                }
                throw ex;
            }
            if (wrapper != null) {
                wrapper.commit();
            }
        } finally {
            if (wrapper != null) {
                wrapper.leave();
            }
        }
    }

    public IDlModificationState getDlModificationState (TransactionHandle txHandle) throws NamingException {
        return persObject.getDlModificationState(txHandle);
    }

    ////////////////////////////////////////////////////////////////////////////
    // User Management Helper methods
    ////////////////////////////////////////////////////////////////////////////

    /*
     * returns the userName for the current Gl.Object having the JNDI naming
     * environment (Context)
     */
    protected String getUserName () throws NamingException {
        // Resolves the name through principalFactory, which must have been set by init.
        Object umObject = getUmUser();
        return principalFactory.getUserName(umObject);
    }

    /*
     * returns the userID for the current Gl.Object having the JNDI naming
     * environment (Context)
     */
    protected String getUserId () {
        Object umObject = getUmUser();
        return principalFactory.getPrincipalId(umObject);
    }

    /**
     * Returns null in three cases: there is no environment, there is no SECURITY_PRINCIPAL entry,
     * or the entry is a String. Only a non-String principal object reaches the permission and
     * version-control calls.
     */
    protected Object getUmUser () {
        if (environment != null) {
            Object umObject = environment.get(javax.naming.Context.SECURITY_PRINCIPAL);

            /*
             * if one uses the username as the SECURITY_PRINCIPAL rather than
             * the UME principal object, then return null
             */
            if (umObject instanceof String) {
                umObject = null;
            }

            return umObject;
        }
        return null;
    }

    //
    // Observer pattern : methods for notifier
    //

    public synchronized void register (IObserver observer) {
        // The first observer creates the set and registers this object with persObject. Later
        // observers only join the set, so persObject sees this object once, however many listeners
        // it has.
        if (notificationConsumers == null) {
            notificationConsumers = new WeakSet();
            persObject.register(this);
        }
        notificationConsumers.add(observer);
    }

    /**
     * Forwards each event to every observer in the set, if any exist. Each call catches Throwable
     * and traces it at level 1, so one failing observer does not stop delivery to the rest.
     */
    public void observe (ObservableEvent evt) {
        if (trace.levelIsActive(4, accessLocation)) {
            trace.message(4, GlConfiguration.getInstance().getObjectNotifLocation(),
                "[PcdGlObject] observe called at ", getNameInNamespace(), ", ", this);
        }
        if (notificationConsumers != null) {
            Iterator iter = notificationConsumers.iterator();
            while (iter.hasNext()) {
                IObserver nextObserver = (IObserver) iter.next();
                try {
                    nextObserver.observe(evt);
                } catch (Throwable t) {
                    trace.message(1, GlConfiguration.getInstance().getObjectNotifLocation(),
                        "[PcdGlObject] Exception when notifying listner "
                        + nextObserver.getClass().getName() + " for object " + getNameInNamespace(), t);
                }
            }
        }
    }

    /**
     * Hashtable.clone is shallow. Callers can add or remove keys without affecting this object,
     * but the values themselves are shared.
     */
    public Hashtable<Object, Object> getEnvironment () {
        return (Hashtable<Object, Object>) environment.clone();
    }

    /**
     * Returns the live table. The version-control methods read the activity from it, and changes
     * made through it affect every later call on this object.
     */
    protected Hashtable<Object, Object> getEnvironmentUncloned () {
        return environment;
    }

    public Object getTransportHandler (String aHandlerKey, Hashtable theOptions) throws TransportException {
        return getTransportHandler(aHandlerKey, null, theOptions);
    }

    /**
     * Returns a new export handler for the export id and the shared lock handler for the lock id.
     * Any other key, including null, returns null.
     */
    public Object getTransportHandler (String aHandlerKey, IImportModifier importModifier, Hashtable theOptions) throws TransportException {
        if (IExportHandler.TRANSPORTHANDLER_ID.equals(aHandlerKey)) {
            return getExportHandler(importModifier, theOptions);
        } else if (ILockHandler.TRANSPORTHANDLER_ID.equals(aHandlerKey)) {
            return PcdTransportLockHandler.getInstance();
        } else {
            return null;
        }
    }

    /**
     * Pass true when the caller will change the name. buildNameInNamespace relies on this so that
     * adding a component never alters persObject's own name.
     */
    protected PcdName getPcdNameInNamespace (boolean clone) {
        if (clone) {
            return persObject.getNameInNamespace().pclone();
        } else {
            return persObject.getNameInNamespace();
        }
    }

    //
    // Shutdown support
    //

    public static void destroy () {
        // Clears only the fields that init sets; SYS_SEC_CATEGORY and LOCATION keep their values.
        // Any tracing or user lookup after this fails until init runs again.
        accessLocation = null;
        adminLocation = null;
        aspectLocation = null;
        trace = null;
        principalFactory = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // VERSION CONTROL METHODS
    ////////////////////////////////////////////////////////////////////////////

    public void ensureEditingAllowed (TransactionHandle txHandle) throws VersionControlException, NamingException {
        // With version control disabled, or for user-specific objects, editing is always allowed.
        if (GlConfiguration.getInstance().isVersionControlEnabled()) {
            if (!persObject.isUserSpecific()) { // user-specific objects do
                // not participate in
                // version control
                String dcName = null;
                // getUnit repeats the Pcd.ReadAttributes check, so a caller without read
                // permission fails here even when writing. A unit with no component name, or with
                // SystemLocal or SystemLocalGenerated, is never sent to the version-control proxy.
                Attributes unitAttrs = getUnit().getUnitAttributes();
                Attribute dcNameAttr = unitAttrs.get("com.sap.portal.pcd.unit.DevelopmentComponentName");
                if (dcNameAttr != null) {
                    dcName = (String) dcNameAttr.get();
                }
                if (dcName != null) {
                    if (!"SystemLocal".equals(dcName)
                        && !"SystemLocalGenerated".equals(dcName)) {
                        IDiProxy sdicProxy = Pcd.getInstance().getDiProxy();
                        Object activity = getEnvironmentUncloned().get("com.sap.portal.pcd.version.Activity");
                        IUnit unit = this.getUnit();
                        String unitUrl = this.getAccessUrl();
                        IVersionControlInfo vcInfo = unit.getVersionControlInfo();
                        // The code maps each returned code to an outcome. Code 4 means the
                        // software component is not in source state. Code 7 means the unit needs a
                        // check-out. Codes 8 and 9 mean another user holds it. Code 11 means it is
                        // out of sync. Code -1 allows the change. Any other value throws
                        // IllegalStateException.
                        switch (vcInfo.getObjectionForChange()) {
                            case 4:
                                throw new VersionControlException("Modification of object " + unitUrl
                                    + " not allowed: belongs to a Software Component that is not in source state in this configuration.");
                            case 7:
                                // An activity object in the environment lets the check-out happen
                                // automatically. Without one, the change is refused.
                                if (activity != null) {
                                    sdicProxy.checkOutForEdit(unit, getUmUser(), activity);
                                    // version control information has changed
                                    // - so it has to be reread from the
                                    // external version control system
                                    invalidateVersionControlInfo(unit);
                                } else {
                                    throw new VersionControlException("Modification of object " + unitUrl
                                        + " not allowed: needs to be checked-out-for-edit first.");
                                }
                                break;
                            case 8:
                            case 9:
                                String checkedOutBy[] = vcInfo.getCheckedOutBy();
                                // Exactly one name is expected. For example, a one-element array
                                // produces a message naming that entry, while null or two names
                                // produce the generic message and a level 2 trace entry.
                                if ((checkedOutBy == null) || (checkedOutBy.length != 1)) {
                                    // illegal vc state - the caller only gets
                                    // a generic message
                                    trace.message(
                                        2,
                                        adminLocation,
                                        "Illegal version-control state for object "
                                            + unitUrl
                                            + ": objectionForChange is CHECKED-OUT, but checkedOutBy is null or multivalued: "
                                            + vcInfo);
                                    throw new VersionControlException("Modification of object " + unitUrl
                                        + " not allowed: is exclusively checked-out by another user.");
                                } else {
                                    throw new VersionControlException("Modification of object " + unitUrl
                                        + " not allowed: is exclusively checked-out by " + checkedOutBy[0] + ".");
                                }
                            case 11:
                                // unit is not in synch with repository - can't
                                // check it out
                                throw new VersionControlException("Modification of object " + unitUrl
                                    + " not allowed: is not in sync with the version-control repository.");
                            case -1:
                                break; // "No objection" means change is allowed
                            default:
                                throw new IllegalStateException(
                                    unitUrl
                                        + ": invalid return value of method IVersionControlInfo.getObjectionForChange(): "
                                        + vcInfo.getObjectionForChange());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the same IPcdAttributes object it was given, so the default component name is added
     * to the caller's attributes in place.
     */
    public IPcdAttributes ensureCreatingAllowed (String childName, IPcdAttributes childAttrs, TransactionHandle txHandle) throws VersionControlException,
        NamingException {
        IPcdAttributes attributesToReturn = childAttrs;
        if (GlConfiguration.getInstance().isVersionControlEnabled()) {
            if (!persObject.isUserSpecific()) { // user-specific objects do
                // not participate in
                // version control
                if (isPartOfUnit()) {
                    // try check-out for edit
                    ensureEditingAllowed(txHandle);
                } else {
                    String dcName = null;
                    String dcVendor = null;
                    Attribute dcNameAttr = childAttrs.get("com.sap.portal.pcd.unit.DevelopmentComponentName");
                    Attribute dcVendorAttr = childAttrs.get("com.sap.portal.pcd.unit.DevelopmentComponentVendor");
                    if (dcNameAttr != null) {
                        dcName = (String) dcNameAttr.get();
                    } else {
                        // default to the system-local component
                        dcName = "SystemLocal";
                        dcNameAttr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(
                            "com.sap.portal.pcd.unit.DevelopmentComponentName", PcdAttributeValueType.STRING, true, dcName);
                        attributesToReturn.put(dcNameAttr);
                    }
                    if (dcVendorAttr != null) {
                        dcVendor = (String) dcVendorAttr.get();
                    }
                    if (!"SystemLocal".equals(dcName)
                        && !"SystemLocalGenerated".equals(dcName)) {
                        // first unit-level-op in this unit: add the new
                        // object to version control
                        Object activity = getEnvironmentUncloned().get("com.sap.portal.pcd.version.Activity");
                        String objectUrl = PcdPersObject.createPcdUrl(buildNameInNamespace(childName));
                        IDiProxy sdicProxy = Pcd.getInstance().getDiProxy();
                        sdicProxy.addToVersionControl(objectUrl, getUmUser(), activity, dcVendor, dcName);
                        // Invalidates this object's unit info after adding the child to version
                        // control.
                        invalidateVersionControlInfo(this.getUnit());
                    }
                }
            }
        }
        return attributesToReturn;
    }

    /**
     * For a parent inside a unit, deleting a child counts as editing that unit. Otherwise the
     * child's own unit decides, and a non-local component is checked out for deletion.
     */
    public void ensureDeletingAllowed (String childName, PcdGlObject childToDelete, TransactionHandle txHandle) throws VersionControlException, NamingException {
        if (GlConfiguration.getInstance().isVersionControlEnabled()) {
            if (!persObject.isUserSpecific()) { // user-specific objects do
                // not participate in
                // version control
                if (isPartOfUnit()) {
                    // try check-out for edit
                    ensureEditingAllowed(txHandle);
                } else {
                    String dcName = null;
                    // getUnit on the child applies the read-permission check to the child, not to
                    // this object.
                    IUnit unit = childToDelete.getUnit();
                    Attributes unitAttrs = unit.getUnitAttributes();
                    Attribute dcNameAttr = unitAttrs.get("com.sap.portal.pcd.unit.DevelopmentComponentName");
                    if (dcNameAttr != null) {
                        dcName = (String) dcNameAttr.get();
                    }
                    if (dcName != null) {
                        if (!"SystemLocal".equals(dcName)
                            && !"SystemLocalGenerated".equals(dcName)) {
                            IDiProxy sdicProxy = Pcd.getInstance().getDiProxy();
                            Object activity = getEnvironmentUncloned().get("com.sap.portal.pcd.version.Activity");
                            sdicProxy.checkOutForDelete(unit, getUmUser(), activity);
                            // The child's cached version-control info is cleared because the
                            // check-out changed its state.
                            invalidateVersionControlInfo(unit);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works on a copy from getPcdNameInNamespace(true), so this object's stored name is never
     * extended by the add.
     */
    protected String buildNameInNamespace (String atomicName) throws NamingException {
        // the child name is appended to a copy of this object's name in
        // namespace
        Name thisNameInNamespace = getPcdNameInNamespace(true);
        thisNameInNamespace.add(atomicName);
        return thisNameInNamespace.toString();
    }

    public Date getDateOfLastChange (TransactionHandle txHandle) throws NamingException {
        return this.persObject.getDateOfLastChange(txHandle);
    }

    /**
     * A null name always ends in a NamingException, before any Name or PcdName is built.
     */
    protected void checkNullName (Object name) throws NamingException {
        if (name == null) {
            throw new NamingException("Name must not be null.");
        }
    }

    protected Name createName (String name) throws NamingException {
        checkNullName(name);
        return new CompositeName(name);
    }

    /**
     * A PcdRuntimeException from parsing becomes a checked InvalidNameException. The original
     * exception is kept as its root cause.
     */
    protected PcdName createPcdName (String name, boolean urlencoded) throws NamingException {
        checkNullName(name);
        try {
            return new PcdName(name, urlencoded);
        } catch (PcdRuntimeException re) {
            InvalidNameException ine = new InvalidNameException(re.getMessage());
            ine.setRootCause(re);
            throw ine;
        }
    }

    /**
     * A null unit is ignored. Any other unit passed here must also implement IDiExtendedUnit, or
     * the cast throws ClassCastException. Setting null drops the cached info and notifies
     * listeners.
     */
    private void invalidateVersionControlInfo (IUnit unit) {
        if (unit == null) {
            return;
        }
        IDiExtendedUnit diUnit = (IDiExtendedUnit) unit;
        diUnit.setVersionControlInfoAndNotify(null);
    }

    // Registers the observer for filtered notifications on the unit that
    // contains this object.
    public void register (IObserver observer, String filterId, String externalId) throws NamingException {

        PcdName name = null;
        // Objects outside any unit (plain folders) are refused. A unit root registers under its
        // own name, and an inner object registers under its containing unit's name, so filtered
        // notifications always work at unit level.
        if (isPartOfUnit()) {
            if (isRootOfUnit()) {
                name = persObject.getBasicObject().getName();
            } else {
                name = persObject.getBasicObject().getUnit(null).getPcdNameInNamespace(null);
            }

            try {
                // These observers are kept by the notification engine, not in
                // notificationConsumers, so unregister does not remove them.
                XfsFilteredNotificationEngine.getInstance().registerForNotifications(name, observer, filterId, externalId);
            } catch (NamingException ne) {
                // Failures are traced at level 1 and rethrown unchanged.
                trace.message(
                    1,
                    GlConfiguration.getInstance().getObjectNotifLocation(),
                    "Registration of object for notification failed");
                throw ne;
            }

        } else {
            throw new NamingException("Registration is not allowed on Plain folders");
        }
    }

    /**
     * Does nothing when no observer has been registered yet. It removes the observer only from
     * notificationConsumers.
     */
    public synchronized void unregister (IObserver observer) {
        if (notificationConsumers != null) {
            notificationConsumers.remove(observer);
        }
    }

    /**
     * Copies up to four known keys from the environment into the handle, each only when present
     * and with its value unchanged. Only standalone handles created in this class receive them; a
     * handle supplied by the caller is not changed here.
     */
    protected void addTransactionParameters (TransactionHandle txHandle) {
        if (null != environment) {
            if (environment.containsKey("com.torberel.portal.pcd.gl.reporting_principal")) {
                txHandle.addParameter("com.torberel.portal.pcd.gl.reporting_principal", environment.get("com.torberel.portal.pcd.gl.reporting_principal"));
            }
            if (environment.containsKey("com.sap.portal.pcd.cr.changeOperationId")) {
                txHandle.addParameter("com.sap.portal.pcd.cr.changeOperationId", environment.get("com.sap.portal.pcd.cr.changeOperationId"));
            }
            if (environment.containsKey("com.sap.portal.pcd.cr.changelistId")) {
                txHandle.addParameter("com.sap.portal.pcd.cr.changelistId", environment.get("com.sap.portal.pcd.cr.changelistId"));
            }
            if (environment.containsKey("com.sap.portal.pcd.cr.disableRecording")) {
                txHandle.addParameter("com.sap.portal.pcd.cr.disableRecording", environment.get("com.sap.portal.pcd.cr.disableRecording"));
            }
        }
    }

}
