package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.acl.IExternalPermissionHandler;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.notif.IObservable;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.util.WeakSet;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;
import com.torberel.portal.softcache.ISoftCacheObject;

import java.util.AbstractList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

public abstract class PcdPersObject implements Cloneable, IObserver,
        IObservable, ISoftCacheObject {
    private static String MESSAGE_PERSONALIZATION_IMPOSSIBLE = "Object cannot be personalized: Object is not a unit";

    protected IBasicObject basicUnitRootNode; // set when initializing
    protected IBasicObject principalBasicObject; // set when initializing
    protected IBasicObject originalBasicObject; // set when initializing
    protected PcdName pcdNameInNamespace; // set when initializing

    protected IPortalPrincipal ownerPrincipal; // -> logon principal or
                                                // anonymous

    protected boolean personalizationChecked = false; // has the existance of a
                                                        // modification check
                                                        // already been done?
    protected AclHandle aclHandle; // for permission check
    protected boolean isSchemaObject = false; // are we a schema object?
    protected boolean isPartOfUnit = false;
    protected boolean isRootOfUnit = false;
    
    protected int persObjectType;


    public IBasicObject getBasicObject() throws NamingException {
        if (null != originalBasicObject) {
            return originalBasicObject;
        } else {
            throw new NamingException("Object is user specific only");
        }
    }

    protected int getBasicTreeId() {
        if (null != originalBasicObject) {
            return originalBasicObject.getTreeId();
        } else {
            // Objects that exist only for a user, without an original, report tree 1.
            return 1;
        }
    }

    protected int getBasicType() {
        if (null != originalBasicObject) {
            return originalBasicObject.getBasicType();
        } else {
            // Relies on at least one of original and principal object being set; both null would
            // throw NullPointerException.
            return principalBasicObject.getBasicType();
        }
    }

    protected IBasicUnit getBasicUnit(TransactionHandle transactionHandle) throws NamingException {
        return basicUnitRootNode.getUnit(transactionHandle);
    }

    public boolean isPartOfUnit() {
        return isPartOfUnit;
    }

    // GlObject members accessed from manager interface....

    /**
     * GlObject API methods Since we support DL
     * (modifiable/personalizable/user-specific objects), when delivering the
     * attributes we need to get them from the DL instance - or the original
     * object
     */
    public Attributes getAttributes(TransactionHandle transactionHandle, boolean readOnly) throws NamingException {
        IBasicObject contextToUse = getPrincipalSpecificObject(transactionHandle);
        return contextToUse.getAttributes(transactionHandle, readOnly);
    }

    /**
     * Get all listed attributes
     */
    public Attributes getAttributes(TransactionHandle transactionHandle, String[] attrIds, boolean readOnly)
            throws NamingException {
        // With ids given, readOnly is not passed on; a null id list returns all attributes.
        if (!(attrIds == null)) {
            IBasicObject contextToUse = getPrincipalSpecificObject(transactionHandle);
            return contextToUse.getAttributes(transactionHandle, attrIds);
        } else {
            return getAttributes(transactionHandle, readOnly);
        }
    }


    /**
     * Modify Attributes Support for DL. The modifications are applied to the
     * principal specific object (a delta link is created if necessary). If a
     * delta link is used, attributes that are stored in the original object
     * are not modified, so we only set attributes which are not causing
     * conflicts
     * 
     * @param transactionHandle
     * @param mods
     * @throws NamingException
     */
    public void modifyAttributes(TransactionHandle transactionHandle, ModificationItem[] mods) throws NamingException {

        ModificationItem[] principalSpecificModifications = mods;
        IBasicObject modContext = getModificationObject(transactionHandle);
        // only if a delta link is used and the original object is set, take
        // care (; see above)
        if (modContext != originalBasicObject && null != originalBasicObject) {
            IPcdAttributes originalAttributes = originalBasicObject.getAttributes(transactionHandle, false);
            Vector modificationVector = new Vector();
            for (int i = 0; i < mods.length; i++) {
                String attributeName = mods[i].getAttribute().getID();
                IPcdAttribute originalAttribute = (IPcdAttribute) originalAttributes.get(attributeName);
                if (null == originalAttribute || !originalAttribute.getStorage().equals("ORIGINAL")) {
                    modificationVector.add(mods[i]);
                }
            }

            principalSpecificModifications = new ModificationItem[modificationVector.size()];
            modificationVector.copyInto(principalSpecificModifications);
        }
        // The filtered array may be empty; it is still passed on, so the modification context
        // receives a no-op call.
        modContext.modifyAttributes(transactionHandle, principalSpecificModifications);
    }

    /**
     * DL helpers
     * 
     * @param transactionHandle
     * @param unitName
     * @param relativeName
     * @return
     * @throws NamingException
     */
    protected IBasicObject getShadowObject(TransactionHandle transactionHandle, Name unitName, Name relativeName)
            throws NamingException {
        IBasicContext principalDeltaObject = getPrincipalDeltaLink(transactionHandle, unitName);
        if (null != principalDeltaObject) {
            return resolvePrincipalSpecificObject(transactionHandle, principalDeltaObject, relativeName);
        } else {
            return null;
        }
    }

    protected IBasicObject resolvePrincipalSpecificObject(TransactionHandle transactionHandle,
            IBasicContext deltaLink, Name relativeName) throws NamingException {
        // A null or empty relative name means the object is the unit root itself, so the delta
        // link is the shadow object.
        if (null != relativeName && !relativeName.isEmpty()) {
            IBasicObject principalDeltaObject = deltaLink;
            Enumeration nameElements = relativeName.getAll();
            // The walk stops early if an intermediate node is not a context; the
            // remaining-elements check below then yields null rather than a partial match.
            while (nameElements.hasMoreElements()
                    && principalDeltaObject instanceof IBasicContext) {
                String atomicName = (String) nameElements.nextElement();
                // Any missing step means the principal has no shadow for this object; null is
                // returned and callers fall back to the original.
                if (((IBasicContext) principalDeltaObject).hasChild(transactionHandle, atomicName)) {
                    principalDeltaObject = ((IBasicContext) principalDeltaObject).lookup(transactionHandle,
                            atomicName);
                } else {
                    return null;
                }
            }
            if (nameElements.hasMoreElements()) {
                return null;
            } else {
                return principalDeltaObject;
            }
        } else {
            return deltaLink;
        }
    }

    protected String getShadowObjectId(String objectName) throws NamingException {
        return PcdPersObjectFactory.getInstance().getShadowObjectId(objectName);
    }

    protected IBasicObject createShadowObject(TransactionHandle transactionHandle, Name unitName, Name relativeName)
            throws NamingException {
        IBasicContext principalDeltaObject = getPrincipalDeltaLink(transactionHandle, unitName);
        if (null == principalDeltaObject) {
            principalDeltaObject = createPrincipalDeltaLink(transactionHandle, unitName);
        }
        return resolvePrincipalSpecificObject(transactionHandle,
                principalDeltaObject, relativeName);
    }

    protected IBasicContext getPrincipalDeltaLink(
            TransactionHandle transactionHandle, Name deltaLinkName)
            throws NamingException {

        IBasicContext objectContext = getPersonalizationObjectContext(transactionHandle);
        if (null != objectContext) {
            // Delta links are stored under a short id derived from the unit name, so lookup and
            // creation must use the same getShadowObjectId conversion.
            String shortObjectName = getShadowObjectId(deltaLinkName.toString());
            if (objectContext.hasChild(transactionHandle, shortObjectName)) {
                return (IBasicContext) objectContext.lookup(transactionHandle,
                        shortObjectName);
            }
        }

        return null;
    }

    // TODO Cleanup: Creation of personal objects should be done in the
    // external provider only ... (as should each modification!)
    protected IBasicContext createPrincipalDeltaLink(
            TransactionHandle transactionHandle, Name targetName)
            throws NamingException {
        IBasicContext objectContext = createPersonalizationObjectContext(transactionHandle);
        String shortObjectName = getShadowObjectId(targetName.toString());
        // The delta link targets the unit by its full name in tree 1 and is created with
        // Integer.MAX_VALUE as its last argument.
        RelationAnchor target = new RelationAnchor(targetName.toString(), 1);
        IBasicContext newDeltaLink = objectContext.createBasicDeltaLink(
                transactionHandle, shortObjectName, new PlAttributes(), target,
                Integer.MAX_VALUE);
        return newDeltaLink;
    }

    /**
     * This method is responsible for getting the root node of the
     * principal specific tree. All permission checks and user logons are done
     * prior to this call!
     * 
     * @param transactionHandle
     * @return
     * @throws NamingException
     */
    protected IBasicContext getPersonalizationObjectContext(
            TransactionHandle transactionHandle)
            throws NamingException {
        IPortalPrincipal persPrincipal = ownerPrincipal;

        // Without an owner there is no personal tree; returning null lets readers fall back to the
        // original object, while createPersonalizationObjectContext throws instead.
        if (null == persPrincipal) {
            return null;
        }
        return PcdPersObjectFactory.getInstance().getPersonalizationObjectContext(transactionHandle,
                persPrincipal.getUmId());
    }

    protected IBasicContext createPersonalizationObjectContext(TransactionHandle transactionHandle) throws NamingException {
        IPortalPrincipal persPrincipal = ownerPrincipal;

        if (null == persPrincipal) {
            throw new NamingException("No logon Principal");
        }
        return PcdPersObjectFactory.getInstance().createPersonalizationObjectContext(transactionHandle,
                persPrincipal.getUmId());
    }

    protected IBasicObject getPrincipalSpecificObject(TransactionHandle transactionHandle)
            throws NamingException {
        IBasicObject objectToUse = null;
        // Fast path: a completed personalization check is reused only while the transaction has
        // nothing pending in slot 2 (a null handle counts as empty); otherwise the shadow lookup
        // is repeated so uncommitted delta link writes are seen.
        if (personalizationChecked
                && (null == transactionHandle || transactionHandle
                        .isEmpty(2))) {
            if (null != principalBasicObject) {
                objectToUse = principalBasicObject;
            } else {
                objectToUse = originalBasicObject;
            }
        } else {
            if (null != ownerPrincipal
                    && isUserSpecific()
                    && canBePersonalized(transactionHandle)) {
                // TODO What if the parent is personalizable -
                // shouldn't it be recognized internally?
                // (chaining)
                IBasicUnit unit = originalBasicObject.getUnit(transactionHandle);
                // retrieve the unit's name
                Name unitName = unit.getPcdNameInNamespace(transactionHandle);
                // The uncloned internal name is only read while walking the delta link, whereas
                // getModificationObject uses the cloned variant.
                Name relativeName = originalBasicObject
                        .getUnitInternalNameUncloned();
                // The flag is set before the lookup, so a missing shadow object is also remembered
                // and later calls fall back to the original object without searching again.
                personalizationChecked = true;
                objectToUse = getShadowObject(transactionHandle, unitName,
                        relativeName);

                if (null == objectToUse) {
                    objectToUse = originalBasicObject;
                } else {
                    // Registering here makes changes to the shadow object reach observe(), which
                    // can invalidate the cache entry or rebind references.
                    principalBasicObject = objectToUse;
                    ((IObservable) principalBasicObject).register(this);
                }
            } else {
                objectToUse = originalBasicObject;
            }
        }
        return objectToUse;
    }

    protected IBasicObject getModificationObject(TransactionHandle transactionHandle)
            throws NamingException {
        IBasicObject objectToUse = null;
        // Null or anonymous owners write straight to the original object; no delta link is used
        // for them.
        if (null == ownerPrincipal
                || ownerPrincipal.getType().equals(PortalPrincipalType.ANONYMOUS)) {
            // TODO What if the parent is personalizable -
            // shouldn't it be recognized internally?
            // (chaining)
            objectToUse = originalBasicObject;
        } else {
            // Named users may only modify objects inside a unit; anything else raises
            // NamingException instead of silently changing shared data.
            if (!canBePersonalized(transactionHandle)) {
                throw new NamingException(
                        MESSAGE_PERSONALIZATION_IMPOSSIBLE + " - "
                                + getNameInNamespace());
            }
            // Once a shadow object exists, principalBasicObject differs from originalBasicObject
            // and is returned directly, so at most one delta link is created per object instance.
            if (principalBasicObject != originalBasicObject) {
                return principalBasicObject;
            }
            IBasicUnit unit = originalBasicObject.getUnit(transactionHandle);
            // retrieve the unit's name
            Name unitName = unit.getPcdNameInNamespace(transactionHandle);
            Name relativeName = originalBasicObject.getUnitInternalName();
            objectToUse = getShadowObject(transactionHandle, unitName,
                    relativeName);
            // No shadow exists yet: the delta link (and the principal's personalization context,
            // if needed) is created, and the transaction is asked to notify this object, which is
            // expected to lead to EVENT_PERSONALIZATION_ADDED being observed.
            if (null == objectToUse) {
                objectToUse = createShadowObject(transactionHandle, unitName,
                        relativeName);
                // TODO Registering for commit might not work in
                // the case of GL being not called from NC - the
                // observable will then not fire!
                transactionHandle.addPersonalizationNotification(this);
            }
            // Both fields are updated together so isPersonalized() and the fast path of
            // getPrincipalSpecificObject agree with the object just returned.
            personalizationChecked = true;
            principalBasicObject = objectToUse;
            ((IObservable) principalBasicObject).register(this);
        }
        return objectToUse;
    }

    public NamingEnumeration getWhereUsedList(int internalTree) throws NamingException  
    {
    	Vector nameVector = new Vector();
    	
    	List names = XfsFactory.getInstance().whereUsedList(pcdNameInNamespace, true);
    	Iterator nameIterator = names.iterator();
    	while (nameIterator.hasNext()) {
    		RelationAnchor nextName = (RelationAnchor) nameIterator.next();
    		if (nextName.getTreeId() == internalTree) {
				SearchResult result = new PcdGlSearchResult(nextName.getNodeName(), null, null, null);
				nameVector.add(result);
    		}
    	}
    	
    	return new PcdNamingEnumeration(nameVector);    	
    }
    
    public NamingEnumeration listRelations(PlAttributes matchingAttributes,
                                         RelationDirection direction) 
    	throws NamingException
    {
    	Vector nameVector = new Vector();
    	
    	String aNameInNamespace = getNameInNamespace().toString();
    	AbstractList names=XfsFactory.getInstance().listRelations(aNameInNamespace, matchingAttributes, direction);
    	Iterator nameIterator = names.iterator();
    	while (nameIterator.hasNext()) {
    		RelationAnchor nextName = (RelationAnchor) nameIterator.next();
    		SearchResult result = new PcdGlSearchResult(nextName.getNodeName(), null, null, null);
    		nameVector.add(result);
    	}
    	return new PcdNamingEnumeration(nameVector);
    }
    
    /**
     * Naming
     */

    public PcdName getNameInNamespace() {
        return pcdNameInNamespace;
    }

    public String getAtomicName() throws NamingException {
        if (null != originalBasicObject) {
            return originalBasicObject.getAtomicName();
        } else {
            return principalBasicObject.getAtomicName();
        }
    }

    public String getAccessUrl() {
        return PcdPersObjectFactory.createAccessUrl(getNameInNamespace(),
                getBasicTreeId());
    }
    

    public boolean isRootOfUnit() {
        return isRootOfUnit;
    }

    private int getUnitSubcontextLevel() {
    	int result = 0;
    	if (isPartOfUnit && !isRootOfUnit) {
    	    // Depth below the ACL-holding object, e.g. a/b/c/d under an ACL on a/b gives 4 - 2 =
    	    // 2. Root and non-unit objects get 0.
    	    result = getNameInNamespace().size()-aclHandle.getPcdObject().getNameInNamespace().size();
    	}
        return result;
    }
    

    public IPortalPrincipal getOwnerPrincipal() {
        return ownerPrincipal;
    }

    protected boolean canBePersonalized(TransactionHandle transactionHandle) throws NamingException {
        if (null != originalBasicObject) {
            return originalBasicObject.isPartOfUnit(transactionHandle);
        } else {
            return true;
        }
    }

    protected boolean isUserSpecific() {
        // Throws NullPointerException when there is no owner; callers check ownerPrincipal first
        // where that can happen.
        return !ownerPrincipal.getType().equals(PortalPrincipalType.ANONYMOUS);
    }

    protected boolean isValid(TransactionHandle transactionHandle) {
        // needs to be done for user specific children as well
        return principalBasicObject.isValid(transactionHandle)
                && (null == originalBasicObject || originalBasicObject
                        .isValid(transactionHandle));
    }

    /**
     * Modifications -> DL Removes all modifications - user may remove
     * modifications ("Reset") that do not apply to me - user might have
     * modifications, which currently can not applied to me (i.e., there is a
     * not removable modification underneath me, somewhere in the tree. So my
     * delta link might be completely empty and useless)
     * 
     * @param transactionHandle
     * @throws NamingException
     */
    public void removeModifications(TransactionHandle transactionHandle) throws NamingException {
        IBasicObject objectToUse = getPrincipalSpecificObject(transactionHandle);
        // Personalized objects withdraw from their shadow object. Non-personalized user specific
        // objects have nothing of their own to reset, so nothing happens; only anonymous owners
        // reset the original.
        if (isPersonalized()) {
            objectToUse.withdrawModifications(transactionHandle);
        } else {
            if (!isUserSpecific()) {
                objectToUse.withdrawModifications(transactionHandle);
            }
        }
    }

    public void removeAttributeModifications(TransactionHandle transactionHandle, String[] attributeIds)
            throws NamingException {
        IBasicObject objectToUse = getPrincipalSpecificObject(transactionHandle);
        if (isPersonalized()) {
            objectToUse.withdrawModifications(transactionHandle, attributeIds);
        } else {
            if (!isUserSpecific()) {
                objectToUse.withdrawModifications(transactionHandle,
                        attributeIds);
            }
        }
    }

    public IDlModificationState getDlModificationState(
            TransactionHandle transactionHandle)
            throws NamingException {
        {
            IBasicObject contextToUse = getPrincipalSpecificObject(transactionHandle);
            return contextToUse.getDlModificationState(transactionHandle);
        }
    }

    public boolean isPersonalized() {
        // True only after a shadow object has been bound; with both fields equal or a user-only
        // object without original, the result follows the reference comparison.
        return (principalBasicObject != originalBasicObject);
    }

    /**
     * Utility functions: When the principal signs on, we need to
     * clone all those objects for the new principal, so we just delegate to the
     * factory
     */
    protected PcdPersObject cloneForNewPrincipal(
            TransactionHandle transactionHandle, IPortalPrincipal principal)
            throws NamingException {
        // Copies for a newly logged-on principal are made by the factory.
        return PcdPersObjectFactory.getInstance().cloneForNewPrincipal(
                transactionHandle, this, principal);
    }

    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getShortName() {
        return getShortName(getAccessUrl(), true);
    }

    public String getShortName(boolean persist) {
        return getShortName(getAccessUrl(), persist);
    }

    public static String getShortName(String name, boolean persist) {
        String shortName = Pcd.getInstance().getPlFactory()
                .convertNameToShortName(name, persist);
        return shortName;
    }

    public static String createPcdUrl(String nameInNamespace) {
        return "pcd:" + nameInNamespace;
    }

    /*
     * Returns acl handle which is valid in the unit context. For an object
     * inside a unit (but not its root), the handle is wrapped with the
     * subcontext level relative to the object holding the ACL.
     */
    public IInheritingAclHandle getAclHandle() {
        // Inside a unit only the ACL handle of the holder exists, so it is wrapped with the
        // subcontext level; the unit root and non-unit objects use the handle directly.
        if (isPartOfUnit && !isRootOfUnit) {
            return new UnitInternalAclHandle(getAclHandleInternal(), getUnitSubcontextLevel());

        }
        else {
        return getAclHandleInternal();
        }
    }

    public AclHandle getAclHandleInternal() {
        if (!isSchemaObject()) {
            return aclHandle;
        } else {
            throw new UnsupportedOperationException(
                    "Schema does not support ACLs.");
        }
    }

    protected AclHandle getChildAclHandle(PcdPersObject newChild) {

        String shortName = null;
        if (isPartOfUnit()) {
            // Children inside a unit share this object's ACL handle; outside a unit each child
            // gets its own handle keyed by its non-persisted short name.
            return aclHandle;
        } else {
            shortName = newChild.getShortName(false);
            return aclHandle.getChildAclHandle(shortName, newChild, false);
        }

    }

    protected Enumeration getChildAclHandlesWithOwnAcl(boolean recursive) throws NamingException {
        Vector result = new Vector();
        getChildAclHandleWithOwnAclVector(result, recursive);

        return result.elements();
    }

    /**
     * Collects the ACL handles of all children (recursively, if requested)
     * that have their own, non-inherited ACL.
     * 
     * @param result the vector the handles are added to
     * @param recursive whether to descend into the children
     * @throws NamingException
     */
    private void getChildAclHandleWithOwnAclVector(Vector result, boolean recursive) throws NamingException {
        if (result == null) {
            return;
        }
        if (null != originalBasicObject) {
            // PcdStyleFolders
            if ((originalBasicObject.getBasicType() == 1) && (!isRootOfUnit())) {
                // Cast this to a PcdPersContext
                PcdPersContext persContext = (PcdPersContext) this;
                // We need a list of direct children of this object
                Enumeration childNames = persContext.list(null);
                while (childNames.hasMoreElements()) {
                    NameClassPair child = (NameClassPair) childNames.nextElement();
                    // Null transaction handles are passed to list and lookup here;
                    // non-PcdPersObject children are skipped by the ClassCastException handler.
                    Object obj = persContext.lookup(null, child.getName());
                    PcdPersObject childObject = null;
                    try {
						childObject = (PcdPersObject) obj;
						IAclHandle handle = childObject.getAclHandle();
						// Only objects with their own (non-inherited) ACL
						// are added.
						if (!handle.isInheritedAcl()) {
							result.add(handle);
						}
						if (recursive) {
							childObject.getChildAclHandleWithOwnAclVector(result, recursive);
						}
                    } catch (ClassCastException ex) {
						// The child is not a PcdPersObject. Ignore it.
                    }
                    // TODO We should peek into non-personalized units
                    // and deliver a PcdNamingEnumeration for these guys as
                    // well
                    // TODO Poking into personalizable units would be a nice
                    // idea as well in some cases.
                }
            }
        }
    }

    protected boolean hasPermissionForPath(String permission, Object user, String root, boolean runtime)
            throws NamingException {
        IInheritingAclHandle tempParentAcl = (IInheritingAclHandle) getAclHandle().getParentAclHandle();
        AclHandle anAclHandle = tempParentAcl.getAclHandleWithInheritedAcl();

        PcdPersObject parentWithAcl = anAclHandle.getPcdObject();
        // User specific owners always get runtime checks, regardless of the caller's flag.
        runtime = runtime | isUserSpecific();
        boolean hasPermission = parentWithAcl.hasPermission(permission, user, runtime);

        // Walk up the tree until we find the first ancestral object that
        // has an association with a security zone. Walk up until the
        // current root is reached
        while (hasPermission && !parentWithAcl.getNameInNamespace().isEmpty()
                && !root.startsWith(parentWithAcl.getNameInNamespace().toString())) {
            anAclHandle = ((AclHandle)anAclHandle.getParentAclHandle()).getAclHandleWithInheritedAcl();
            if (anAclHandle != null) {
                parentWithAcl = anAclHandle.getPcdObject();
                hasPermission = parentWithAcl.hasPermission(permission, user,
                        runtime);
            }
        }
        return hasPermission;
    }


    public boolean hasPermission(String permission, Object user, boolean runtime) throws NamingException {
    	
    	// An external handler, if present, decides first: 0 denies, 1 permits, and any other value
    	// falls through to the ACL check below.
    	IExternalPermissionHandler externalPermissionHandler = PcdObjectFactory.getInstance().getExternalPermissionHandler(pcdNameInNamespace);
    	if (externalPermissionHandler != null) {
    	        TransactionHandle th = TransactionHandleFactory.getInstance().getTransactionHandle();
    	        
	    		int permissionCheckResult = externalPermissionHandler.hasPermission(pcdNameInNamespace,
	    				getBasicUnit(th).getPcdNameInNamespace(th), user, 
	                    isUserSpecific() || runtime);
	    		
	    		// 0: denied, 1: permitted, otherwise the handler is not concerned
	    		switch (permissionCheckResult) {
	    			case 0 : return false;
	    			case 1 : return true;
	    			default : break;
	    		}
    	}
    	
        if (Pcd.getInstance().useAcls() && !isSchemaObject()) {
            AclHandle anAclHandle = getAclHandleInternal();

            if (anAclHandle != null) {
                if (user == null) {
                	// A null user is granted or denied by configuration, and either way the
                	// decision is traced with a stack for diagnosis.
                	if (GlConfiguration.getInstance().permissionCheckIgnoreNullUsers()) {
                		Pcd.getInstance().getTrace().message(2,
                				Pcd.getInstance().getAdminLocation(),
                				"Acl check: USER IS NULL - ignored, permission granted (Object "+getNameInNamespace() + ")",
                				new NamingException());
                		return true;
                	} else {
                	    Pcd.getInstance().getTrace().message(2,
                    				Pcd.getInstance().getAdminLocation(),
                    				"Acl check: USER IS NULL. Permission denied ("+getNameInNamespace() + ").",
                    				new Exception());
                	    return false;
                	}
                } else {
                	// An ACL handle without an ACL denies everything.
                	if (anAclHandle.getAclForPermissionCheck() == null) {
                		Pcd.getInstance().getTrace().message(2,
                				Pcd.getInstance().getAdminLocation(),
                				"Permission check failed: No ACL - Object ",
                				getNameInNamespace(),
                				" Permissions: ",
                				permission);
                		return false;
                	}

                    // this is necessary so that the user isn't able to modify a
                    // delivered-readonly object (i.e. hidden or deprecated)
                    return checkPermission(permission, user, runtime);
                }

            } else {
                // No ACL handle
                return true;
            }
        } else {
            // ACLs are not used.
            return true;
        }
    }

    private boolean checkPermission(String permission, Object user,
            boolean runtimePermission) throws NamingException, NamingException {
        if (isUserSpecific() || runtimePermission) {
            // In runtime mode only Pcd.Read, Pcd.ReadAttributes and Pcd.Lookup are accepted, and
            // these are mapped to Pcd.Use; any other permission throws rather than returning
            // false. A user specific owner without runtime mode is checked the same way.
            if (runtimePermission
                    && !"Pcd.Read".equals(permission)
                    && !"Pcd.ReadAttributes"
                            .equals(permission)
                    && !"Pcd.Lookup".equals(permission)) {
                throw new PermissionControlException(
                        "Modifications are not allowed in runtime mode.",
                        getNameInNamespace().toString());
            } else {
                return aclHandle.isAllowed(user, "Pcd.Use");
            }
        } else {
            return aclHandle.isAllowed(user, permission);
        }
    }

    /**
     * Notification Classes register themselves at observable objects. We deliver all observed events to anybody who is interested.
     * If this object became invalid, it is removed from the principal object cache; a personalization added event also updates
     * the references of the whole unit.
     */
    public void observe(ObservableEvent event) {
        Pcd
                .getInstance()
                .getTrace()
                .message(
                        4,
                        GlConfiguration.getInstance().getObjectNotifLocation(),
                        "[PcdPersObject] observe          called at ",
                        getNameInNamespace(), ", ", this);
        // An invalid object is evicted from the per-principal cache; failure to evict is ignored
        // so observers are still notified.
        if (!isValid(null)) {
            try {
                PcdPersObjectFactory.getInstance()
                                    .removePrincipalObjectFromCache(
                                            getNameInNamespace(),
                                            ownerPrincipal);
            } catch (NamingException e) {
                // we just want the object to be removed
            }
        }
        // A newly added personalization can change the shadow objects of every object in the unit,
        // so all unit references of this owner are rebound, not just this one.
        if (event
                .equals(PcdPersObjectFactory.EVENT_PERSONALIZATION_ADDED)) {
            try {
                updateUnitReferences(event);
            } catch (NamingException e1) {
                Pcd
                        .getInstance()
                        .getTrace()
                        .message(
                                1,
                                GlConfiguration
                                        .getInstance()
                                        .getObjectNotifLocation(),
                                "[PcdPersObject] Error calling updateUnitReferences",
                                e1);
            }
        }
        // Events are forwarded to all registered observers whatever happened above.
        notifyAll(event);
    }

    public boolean isSchemaObject() {
        return isSchemaObject;
    }

    /* IObservable implementations: a weak set to store the listeners and notify them */

    protected WeakSet notificationConsumers = new WeakSet();

    public void register(IObserver observer) {
        notificationConsumers.add(observer);
    }

    private void notifyAll(ObservableEvent event) {
        Iterator iter = notificationConsumers.iterator();
        while (iter.hasNext()) {
            IObserver nextObserver = (IObserver) iter.next();
            nextObserver.observe(event);
        }
    }

    public void notify(String event) {
        observe(new ObservableEvent(event));
    }

	public void updateReferences(ObservableEvent event) throws NamingException {
		// throw away prior delta links (if existing)
		personalizationChecked = false;
		getPrincipalSpecificObject(null);
		notifyAll(event);
		Pcd.getInstance().getTrace().message(4, GlConfiguration.getInstance().getObjectNotifLocation(),
				"[PcdPersObject] updateReferences called for ", getNameInNamespace(), ", ", this);
    }

	private void updateUnitReferences(ObservableEvent event) throws NamingException {
		PcdName unitName = getBasicUnit(null).getPcdNameInNamespace(null);
		Pcd.getInstance().getTrace().message(4, GlConfiguration.getInstance().getObjectNotifLocation(),
				"[PcdPersObject] Calling updateUnitReferences for unit ", unitName, ", ", this);
		PcdPersObjectFactory.getInstance().updateAllUnitReferences(unitName, ownerPrincipal, event);
    }
    
    public Date getDateOfLastChange(TransactionHandle transactionHandle) throws NamingException {
    	IBasicObject contextToUse = getPrincipalSpecificObject(transactionHandle);
    	return contextToUse.getDateOfLastChange(transactionHandle);
    }

    /* end IObservable implementations */

    /**
     * Verifies that the child is cached in the transaction handle. Also returns true if the transaction handle
     * contains pending delta link writes. For some types using the cache is not appropriate - override this
     * 
     * @param transactionHandle ...
     * @param child Name to search for
     * @return if the child is regarded as cached
     * @throws NamingException in case of error
     */
    protected boolean isCachedInTransactionHandle(TransactionHandle transactionHandle, String child) throws NamingException {
        boolean isCached = false;
        if (null != transactionHandle) {
            if (null != originalBasicObject) {
                isCached = ((IBasicContext) originalBasicObject).isCachedInTransactionHandle(transactionHandle, child);
            }
            // Pending delta link writes in slot 2 make every child count as cached, so callers go
            // through the transaction rather than stale data.
            isCached = isCached || (!transactionHandle.isEmpty(2));
        }
        return isCached;
    }

    /**
     * Create the GL object
     * 
     * @param kidsList the data for the new object
     * @return the new object
     */
    protected abstract Object createGlObject(Hashtable kidsList);
    
    public int getPersObjectType()
    {
    	return persObjectType;
    }
}
