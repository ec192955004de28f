package com.torberel.portal.pcd.gl;

import com.torberel.portal.acl.IAclManager;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.internal.IEnhancedAclHandle;
import com.torberel.portal.pcd.gl.notif.IObservable;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.util.WeakHashtable;
import com.torberel.portal.pcd.gl.util.WeakSet;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.softcache.ISoftCacheObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Implementation of generic Pcd Acl handle
 */
public class AclHandle implements IInheritingAclHandle, ISoftCacheObject, IObserver, IObservable  {

    private static String MESSAGE_ACL_CREATED = "Pcd.AclCreated";
    private static String MESSAGE_ACL_REMOVED = "Pcd.AclRemoved";
    
    /**
     * internal unique identifier for Object; used on server side;
     */
    private String objectId = null;

    /**
     * weak hashtable to child handles
     */
    private WeakHashtable childAclHandles = new WeakHashtable();

    /**
     * AclHandle of parent object
     */
    private AclHandle parentAclHandle;
    
    /**
     * Reference to ACL used for permission check
     */
    private IPermissionCheckAcl aclForPermissionCheck;
    
    /**
     * ACL is read only
     */
    private boolean canBeModified = true;

    /**
     * PcdPersObject represented by this AclHandle
     */
    protected PcdPersObject pcdObject;
    
    /**
     * full name of PcdObject of ACL used for checks
     */
    private String fullNameOfCheckedAcl;
    
    /**
     * Directory of all observers of the invoker
     */
    private WeakSet observers = new WeakSet();
    
    /**
     * Set when an ACL modification event was observed and not yet published
     */
    private boolean aclsChanged = false;

    /**
     * States of the enhanced permission check: not yet read from the schema, off, on
     */
    private static byte SCHEMA_CHECK_ENHANCED_PERMISSIONS = 0;
    private static byte DONT_CHECK_ENHANCED_PERMISSIONS = 1;
    private static byte CHECK_ENHANCED_PERMISSIONS = 2;

    /**
     * Internal ACL of the unit this object belongs to
     */
    private IAcl internalAcl = null;

    /**
     * Current state of the enhanced permission check
     */
    private byte enhancedPermissionState = SCHEMA_CHECK_ENHANCED_PERMISSIONS;

    /**
     * Constructor
     *
     * @param anObjectId (Intermediate) unique identifier for involved PcdPersObject
     * @param aPcdPersObject by this AclHandle
     */
    public AclHandle(String anObjectId, PcdPersObject aPcdPersObject) {
        //Setting the unique identifier
        objectId = anObjectId;

        //no full name at creation time
        fullNameOfCheckedAcl = "";

        //setting the Pcd object
        pcdObject = aPcdPersObject;
    }

    /**
     * Returns the <code>{@link com.torberel.portal.acl.IAclManager}</code> instance
     * @return <code>{@link com.torberel.portal.acl.IAclManager}</code> instance
     */
    protected final IAclManager getAclManager() {
        return AclHandleFactory.getInstance().getAclManager();
    }

    /**
     * Returns the objectId
     * @return objectId
     */
    protected String getObjectId() {
        return objectId;
    }
    
    /**
     * Returns the PcdPersObject
     * @return pcdObject PcdPersObject represented by this AclHandle
     */
    protected PcdPersObject getPcdObject() {
        return pcdObject;
    }

    /**
     * Sets the reference to the PcdObject of this handle
     * @param aPcdPersObject represented by this AclHandle
     */
    protected void setPcdObject(PcdPersObject aPcdPersObject) {
        pcdObject = aPcdPersObject;
    }

    /**
     * Creates an IAcl
     * The following security checks must be fulfilled:
     * CreateAcl                    AclPermission:"Grant"
     * @throws PermissionControlException Access denied
     * @throws PermissionControlException ACL could not be created
     */
    public IAcl createAcl(Object anInvoker) throws PermissionControlException {
        return createAcl(anInvoker, getObjectId(), true);
    }
    
    /**
     * Creates a new IAcl
     * @param anInvoker User that invoked the Acl Creation
     * @return created Acl
     */
    private Acl createNewAcl(Object anInvoker, String anObjectId) throws PermissionControlException {
        // Needs Pcd.Grant on the ACL currently in effect, which may be inherited from a parent.
        if (!isAllowed(anInvoker, "Pcd.Grant")) {
            throw new PermissionControlException("Create ACL: Access denied");
        }
        // Handles marked read-only, such as those inside units, reject ACL creation.
        if (isReadOnly()) {
            throw new PermissionControlException("Create ACL: Acls cannot be created within units");
        }
        com.torberel.portal.acl.IAcl aAclResource = null;
        getAclManager().logAclInfo(anObjectId, pcdObject.getNameInNamespace().toString(), "[PCD] Creating new ACL.");
        try {
            aAclResource = getAclManager().createAcl(anInvoker, anObjectId); 
        } catch (Exception e) {
            // The original cause is not kept in this exception.
            throw new PermissionControlException("Create ACL: Couldn't create ACL.");
        }
        
        Acl acl = null;
        if (aAclResource != null) {
            
            traceAclModification(anInvoker, "created");
            
            acl = new Acl(aAclResource, pcdObject);
        }
        
        // A null is returned when the manager created nothing; callers then skip notifications and
        // inheritance.
        return acl;
    }

    /**
     * Creates a new IAcl for this handle
     * @param anInvoker User that invoked the Acl Creation
     * @param aNotification Flag, if create Acl notification should be fired
     * @return created Acl
     */
    private IAcl createAcl(Object anInvoker, String anObjectId, boolean aNotification) throws PermissionControlException {
        Acl lAcl = createNewAcl(anInvoker, anObjectId);
        
        if (lAcl != null) {
            if (aNotification) {
                // The cache notification goes out before the ACL is switched over for this handle
                // and its inheriting children.
                notifyCache(MESSAGE_ACL_CREATED);
            
                notifyPcdObjects(new ObservableEvent(MESSAGE_ACL_CREATED));
            }           

            // now work as if the new ACL has been there all the time
            // handle, PcdPersObject, ACL must share the same instance of IAcl

            setNewAclForPermissionCheck(lAcl, pcdObject.getAccessUrl());
        }
        
        return lAcl;
    }
       
    /**
     * Creates an internal IAcl
     * The following security checks must be fulfilled:
     * CreateAcl                    AclPermission:"Grant"
     * @throws PermissionControlException Access denied
     * @throws PermissionControlException ACL could not be created
     */
    public IAcl createInternalAcl(Object anInvoker) throws PermissionControlException {
        String lInternalObjectId = createInternalAclId();
        
        internalAcl = createNewAcl(anInvoker, lInternalObjectId);
                
        if (internalAcl != null ) {        	
            // The internal ACL is not made the check ACL, and the cache is not notified.
            notifyPcdObjects(new ObservableEvent(MESSAGE_ACL_CREATED));
        }
        return internalAcl;
    }

    /**
     * Creates a new IAcl which copies the entries and owners of the given Acl
     * @param anInvoker User that is invoking the Acl
     * @return the new Acl
     */
    public IAcl createAcl(Object anInvoker, IPermissionCheckAcl toBeCopied) throws PermissionControlException {
        if (!isAllowed(anInvoker, "Pcd.Grant")) {
            throw new PermissionControlException("Create ACL: Access denied");
        }
     
        // create ACL
        Acl newAcl = null;
        // This call checks Grant again and fires creation notifications before any entries are
        // copied, so observers can see an empty ACL.
        newAcl = (Acl)createAcl(anInvoker);
        
        if (newAcl != null) {
            // create entries
            Iterator it = toBeCopied.getAclEntries().iterator();
            
            while (it.hasNext()) {
	            // copy basic entries            
                IAclEntry aclEntry = (IAclEntry) it.next();
                // The entries are copied one principal and permission at a time onto the new ACL.
                newAcl.createAclEntry(anInvoker, aclEntry.getPrincipal(), aclEntry.getPermission(), false, false);
            }

            // copy the owners
            Iterator iteratorOwners = null;
            List listOwners = toBeCopied.getOwners();
            iteratorOwners = listOwners.iterator();
            while (iteratorOwners.hasNext()) {
                Object lPrincipal = iteratorOwners.next();
                newAcl.addOwner(anInvoker, lPrincipal);
            }      
            
            // acl changed, so pass on the notification
            observe(MESSAGE_ACL_CREATED);
        }
        return newAcl;
    }
       
    /**
     * Returns the Acl associated with this handle
     * @return Own IAcl
     */
    public IAcl getAcl() {
        return getOwnAcl();
    }
    
    /**
     * Returns the IAcl associated with this handle (can be null)
     * @return IAcl associated with this handle (can be null)
     */
    private IAcl getAclInt(String anObjectId) {
        IAcl pAcl = null;
        com.torberel.portal.acl.IAcl objectResource = null;
        
        IAclManager lAclManager = getAclManager();
        if (lAclManager != null) {
            objectResource = lAclManager.getAcl(anObjectId);
        }
        
        if ( objectResource != null ) {            
            pAcl = new Acl(objectResource, pcdObject);
        }
        
        return pAcl;
    }

    /**
     * Returns the object specific IAcl associated with this handle (can be null)
     * @return IAcl associated with this handle (can be null)
     */
    public IAcl getOwnAcl() {
        // return permission check ACL if it is already that of the own instance
        if (aclForPermissionCheck != null && getObjectId().equals(aclForPermissionCheck.getObjectId())) {
            return (IAcl) aclForPermissionCheck;
        }
        
        IAcl anAcl = getAclInt(getObjectId());
        
        // register for notifications from IAcl for cache consistency
        if (anAcl != null) {
            ((IObservable) anAcl).register(this);
        }
        
        return anAcl;
    }

    /**
     * Returns the internal ACL associated with this handle (can be null)
     *
     * @return IAcl associated with this handle (can be null)
     */
    public IAcl getInternalAcl() {

        if (internalAcl == null) {

            if (!pcdObject.isPartOfUnit())
              return null;

            // Make sure that there is only one internal Acl for each unit.
            // This can be achieved if all children ask up to the root node to be
            // able to make sure whether an internal Acl exists or not
            if (!pcdObject.isRootOfUnit) {
                internalAcl = ((IEnhancedAclHandle) getParentAclHandle()).getInternalAcl();
            }

            // At the unit root, or when no parent holds one, the ACL is looked up under the id
            // objectId + ".Internal".
            if (internalAcl == null) {
                String lInternalObjectId = createInternalAclId();
                internalAcl = getAclInt(lInternalObjectId);
            }
        }
        return internalAcl;
    }
    
    /**
     * Internal method for creating the object Id used for internal ACLs.     
     * @return internal object Id for an ACL
     */
    private String createInternalAclId() {
        return createInternalAclId(objectId);
    }

    /**
     * Internal method for creating the object Id used for internal ACLs.     
     * @return internal object Id for an ACL     
     */
    private String createInternalAclId(String anObjectId) {
        // Example: object id "abc" gives the internal ACL id "abc.Internal".
        return new StringBuffer(500).append(anObjectId).append(".Internal").toString();
    }
    
    
    /**
     * Removes an IAcl for this handle
     * The following security checks must be fulfilled:
     * DeleteAcl                    AclPermission:"Grant"
     *
     * @return true if owner and can delete
     */
    public boolean removeAcl(Object anInvoker) throws PermissionControlException {
        if (!isAllowed(anInvoker, "Pcd.Grant")) {
            throw new PermissionControlException("Remove ACL: Access denied", getFullNameOfPcdObject());
        }
        
        return removeAclInt(anInvoker);
    }

    /**
     * Returns the handles of all children that have an own ACL
     */
    public Enumeration getChildAclHandlesWithOwnAcl() throws PermissionControlException {
        Enumeration childAclHandles;

        try {
            childAclHandles = pcdObject.getChildAclHandlesWithOwnAcl(true);
        } catch (NamingException e) {
            // wrap the exception to keep the signature
            throw new PcdRuntimeException(e);
        }
        return childAclHandles;
    }

    /**
     * Removes all child Acls or throws exceptions
     * The following security checks must be fulfilled:
     * DeleteAcl                    AclPermission:"Grant" (for each deletion)
     *
     * @return true if owner and can delete and all deletions have been done
     */
    public boolean removeChildAcls(Object anInvoker) throws PermissionControlException {
        PermissionControlException lPrevious = null;
        boolean result = true;
        boolean atLeastOneProcessed = false;

        try {
            Enumeration lChildAclHandles = pcdObject.getChildAclHandlesWithOwnAcl(true);
            while (lChildAclHandles.hasMoreElements()) {
                AclHandle nextChild = (AclHandle) lChildAclHandles.nextElement();
                try {
                    // One child failing does not stop the rest. Every exception is chained onto
                    // the first and thrown at the end, marked with partial completion.
                    if (!nextChild.removeAcl(anInvoker)) {
                        result = false;
                    } else {
                        if (!atLeastOneProcessed) {
                            atLeastOneProcessed = true;
                        }
                    }
                } catch (PermissionControlException pex) {
                    result = false;
                    if (lPrevious == null) {
                        lPrevious = pex;
                    } else {
                        lPrevious.addException(pex);
                    }
                }
            }
        } catch (NamingException ex) {
            // A naming failure while listing the children returns false instead of throwing.
            return false;
        }

        if (lPrevious != null) {
            lPrevious.setPartialCompletion(atLeastOneProcessed);
            throw lPrevious;
        }

        return result;
    }

    public boolean removeAclInt(Object anInvoker) {
        return removeAclInt(anInvoker, objectId);
    }

    public boolean removeInternalAcl(Object anInvoker) {
         // Builds the same id as createInternalAclId, so this must stay in sync with that method.
         String lInternalObjectId = objectId+ ".Internal";
         boolean lSuccess = removeAclInt(anInvoker, lInternalObjectId);
         if (lSuccess) {
             internalAcl = null;
         }
         return lSuccess;
    }
    
    /**
     * Removes a specific IAcl of this handle - internal use only
     */
    private synchronized boolean removeAclInt(Object anInvoker, String anObjectId) {
        boolean success = false;
        
        IAclManager lAclManager = getAclManager();

        // getAclInt is called only to decide whether to log, and it runs before the null check on
        // the manager, so a missing manager fails at this lookup.
        if (getAclInt(anObjectId) != null) {
        	lAclManager.logAclInfo(anObjectId, pcdObject.getNameInNamespace().toString(), "[PCD] Removing ACL.");
        }
        
        if ( lAclManager != null ) {
        	// The manager is fetched again here instead of reusing lAclManager; both come from the
        	// same factory instance.
        	success = getAclManager().removeAcl(anInvoker, anObjectId);   
            if ( success == true ) {
                traceAclModification(anInvoker, "removed");
                // the own ACL has been removed, therefore we need to replace the inherited ACL
                if (objectId.equals(anObjectId)) {
                    removeAclForPermissionCheck();
                }
                // The cache is told first and the observers second, which matches the order used
                // when an ACL is created.
                notifyCache(MESSAGE_ACL_REMOVED);
                
                notifyPcdObjects(new ObservableEvent(MESSAGE_ACL_REMOVED));
            }
        }
        
        return success;
    }
    
    /**
     * Adds a new permission to the permission list
     * @param aPermission is the String for (IAclPermissions) permission to be administrated  
     * @param aPermissionTypes is a list of PermissionTypes to which the new 
     * permission should apply  
     * @return true when permission is sucessfully added or permission is already there
     */    
    public boolean addPermission(String aPermission, List aPermissionTypes) {
		return getAclManager().addPermission(aPermission, aPermissionTypes);
    }

    /**
     * Removes the permission from the permission list
     * @param aPermission is the String for (IAclPermissions) permission to be administrated  
     * @return true when permission is sucessfully removed or permission is not there
     */    
    public boolean removePermission(String aPermission) throws PermissionControlException {
		return getAclManager().removePermission(aPermission);
    }

    /**
     * Finds the permission list for a PermissionType
     * @param aPermissionType is a String for PermissionType    
     * @return a list of permission names String for those permissions asociated to the PermissionType
     */        
    public List getPermissions(String aPermissionType) {
        return getAclManager().getPermissions(aPermissionType);
    }


    /**
     * Checks if invoker is allowed to run the given operation on the given object via the given permission
     * @param anInvoker Initiator of the Operation
     * @param anOperationPermission permission
     * @return result of the check
     */
    public boolean isAllowed(Object anInvoker, String anOperationPermission) {
        Pcd.getInstance().getTrace().message(4, Pcd.getInstance().getAdminLocation(), 
                "Entering AclHandle.isAllowed - Object ", pcdObject.getNameInNamespace(), " Permission: ", anOperationPermission, " Principal: ", getPrincipalTraceInfo(anInvoker)); 
        
        boolean lSuccess = false;
        try {
            // The finally block makes sure the exit trace is written even when the check throws.
            // lSuccess then stays false in the trace.
            lSuccess = isAllowedInt(anInvoker, anOperationPermission);
        } finally {
            Pcd.getInstance().getTrace().message(4, Pcd.getInstance().getAdminLocation(), 
                    "Exiting AclHandle.isAllowed - Object ", pcdObject.getNameInNamespace(), " Permission: ", anOperationPermission, " Result: ", lSuccess ? Boolean.TRUE : Boolean.FALSE, " Principal: ", getPrincipalTraceInfo(anInvoker)); 
        }
        
        return lSuccess;
    }
     
    /**
     * Checks if invoker is allowed to run the given operation on the given object via the given permission
     */
    private boolean isAllowedInt(Object anInvoker, String anOperationPermission) {
        IPermissionCheckAcl lAclForPermissionCheck = getAclForPermissionCheck();
        
        if ( lAclForPermissionCheck != null ) {
            
            boolean lCanAccess = false;

            // The schema is read only once per handle and the result is cached in
            // enhancedPermissionState. If the schema lookup throws, the state stays unset and the
            // read is tried again on the next check.
            if (enhancedPermissionState == SCHEMA_CHECK_ENHANCED_PERMISSIONS) {
                try {
                    // Read the enhanced permission check flag from the schema
                    TransactionHandle  lTransactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
                    Attributes lSchemaAttributes = PcdSchemaManager.getInstance().getSchemaAttributes(pcdObject.getBasicUnit(lTransactionHandle).getObjectClass(lTransactionHandle));
                    com.torberel.portal.pcd.gl.IPcdAttribute lEnhancedPermission = (com.torberel.portal.pcd.gl.IPcdAttribute) lSchemaAttributes.get("com.sap.portal.pcd.gl.EnhancedPermissionCheck");
                    if ((lEnhancedPermission != null) && (lEnhancedPermission.getBoolean()) ) {
                        enhancedPermissionState = CHECK_ENHANCED_PERMISSIONS;
                    } else {
                        enhancedPermissionState = DONT_CHECK_ENHANCED_PERMISSIONS;
                    }
                } catch (NamingException nameEx) {
                    Pcd.getInstance().getTrace().message(2, Pcd.getInstance().getAdminLocation(),
                      "No schema definition found for object " + pcdObject.getNameInNamespace(), nameEx);
                }

            }

            // Checking the internal ACL            
            if ( (pcdObject.isPartOfUnit) && (enhancedPermissionState == CHECK_ENHANCED_PERMISSIONS)) {
                IAcl lInternalAcl = getInternalAcl();

                if (lInternalAcl != null) {
                    lCanAccess = ((Acl) lInternalAcl).isAllowed(anInvoker, anOperationPermission, false);
                }
            }

            if (!lCanAccess) {

                boolean umTrace = Pcd.getInstance().getTrace().levelIsActive(2, Pcd.getInstance().getAdminLocation());
                // Detailed principal tracing inside the ACL check is requested only when trace
                // level 2 is active.
                lCanAccess = ((Acl) lAclForPermissionCheck).isAllowed(anInvoker, anOperationPermission, umTrace);
            }

            if (!lCanAccess) {
                Pcd.getInstance().getTrace().message(2, Pcd.getInstance().getAdminLocation(), 
                        "Permission check failed - Object ", pcdObject.getNameInNamespace(), " Permissions: ", anOperationPermission, " Principal: ", getPrincipalTraceInfo(anInvoker)); 
            }
            
            return lCanAccess;
        } else {
            // With no check ACL found on this handle, its own ACL, or any parent, every operation
            // is allowed.
            return true;
        }
    }

    ///// IInheritingAclHandle interface
    /**
     * A special handle that enables access control convenience functions.
     * Used to reveal the corresponding AclHandle to an ACL derived from the IAcl->getAcl() method.
     * NOTE:    Since this design uses performance optimization and reference counting on ACLs,
     *          the IInheritingAclHandle methods might return handles that have less resources
     *          like PcdPersObject. In this case a getChild() call would quickly lead to a
     *          NamingException.
     * @return AclHandle of the corresponding inheriting object.
     */
    public AclHandle getAclHandleWithInheritedAcl() {
        // This dereferences aclForPermissionCheck, so it needs a check ACL to be resolved first.
        return AclHandleFactory.getInstance().getAclHandle(aclForPermissionCheck.getObjectId());
    }

    public AclHandle getAclHandleOfUnit() {
        String lAclObjectId = null;
        try {
            String lBasicUnitFullName = pcdObject.getBasicUnit(null).getPcdNameInNamespace(null).toString();
            // The unit handle is looked up by the short name of the basic unit's URL; a naming
            // failure gives null.
            lAclObjectId = PcdPersObject.getShortName(PcdPersObject.createPcdUrl(lBasicUnitFullName), false);
            return AclHandleFactory.getInstance().getAclHandle(lAclObjectId);
        } catch(NamingException e){
          return null;
        }
    }


    /**
     * Returns the AclHandle for the child id
     * used to propagate the parent and the inherited ACL to child objects
     */    
    public AclHandle getChildAclHandle(String anObjectId, PcdPersObject aChildPcdPersObject, boolean aChildWouldBeReadOnly) {
        // check if parent is read only
        if (!canBeModified) {
            // A read-only parent makes every new inheriting child read-only, whatever the caller
            // asked for.
            aChildWouldBeReadOnly=true;
        }            

        AclHandle result = AclHandleFactory.getInstance().getAclHandle(anObjectId, aChildPcdPersObject);
        
        // handle is already linked and initialized
        if ( (result.getParentHandle() != null) && (result.getIntAclForPermissionCheck() != null) ) {
            return result;
        }

        // link with a parent, if there is no own ACL registered
        IAcl ownAcl = null;
        
        // avoid recursion within a unit/folder
        if ( !pcdObject.isPartOfUnit) {
            ownAcl = result.getOwnAcl();
        }

        if( ownAcl == null ) {

            // child handle needs to inherit the parent's ACL 
            if (aclForPermissionCheck != null) {            

                // Setting the parent's ACL as if it was the child's ACL.
                // Therefore we avoid to traverse up the tree for each access;
                result.setAclForPermissionCheck(aclForPermissionCheck,fullNameOfCheckedAcl);

                // notify the child about an acl change
                result.notifyChildrenUsingAcl(aclForPermissionCheck,fullNameOfCheckedAcl);
            }
            
            // if the parent is read only the child must be read only as well
            if ( aChildWouldBeReadOnly ) {
                result.setAsReadOnly();
            }

            // now add the new inheriting child into the children list
            childAclHandles.put(result.getObjectId(), result);

        } else {
            // A child with its own ACL is registered as an observer of that ACL, and it also
            // removes itself from the parent's child list.
            result.setNewAclForPermissionCheck(ownAcl, aChildPcdPersObject.getAccessUrl());
        }

        // link with parent
        result.setParentHandle(this);

        return result;    
    }
            
    /**
     * Returns the reference to the ACL of this handle
     * used internally by the AclHandle to handle inheritance 
     */
    private IPermissionCheckAcl getIntAclForPermissionCheck() {        
        return aclForPermissionCheck;
    }
            
    /**
     * Returns the acl for permission checks
     * used internally by isAllowOperation
     * @return The acl for permission checks
     */
    public IPermissionCheckAcl getAclForPermissionCheck() {  
        // A check ACL that is already set is returned directly; the lookup below runs only the
        // first time.
        if (aclForPermissionCheck != null) {
            return aclForPermissionCheck;
        }

        // If own ACL: attach it to the permission check ACL            
        IAcl ownAcl = getOwnAcl();
        
        if( ownAcl != null ){
            setNewAclForPermissionCheck(ownAcl, pcdObject.getAccessUrl());
        } else {
            if (parentAclHandle != null) {
                // Ask the parent to get its ACL.
                // *** Hint: The setAclForPermissionCheck is already done within the query against the parent.

                IAcl parentsAcl = (IAcl) parentAclHandle.getAclForPermissionCheck();

                // If no inheritances the parent's acl is returned
                if (aclForPermissionCheck == null && parentsAcl != null) {
                    setAclForPermissionCheck(parentsAcl, parentAclHandle.getFullNameOfCheckedAcl());
                    notifyChildrenUsingAcl(parentsAcl, parentAclHandle.getFullNameOfCheckedAcl());
                    parentAclHandle.addToChildList(this);
                }
        
                return aclForPermissionCheck;
            }

        }
        
        // A null is returned only when this handle has neither its own ACL nor a parent.
        return ownAcl;
    }
    
    /**
     * Returns if this handle has an inherited ACL
     * this means that this object does not have its own ACL
     * but inherits an ACL from one of its parents
     */
    public boolean isInheritedAcl() {
        // The object with an empty name is the root, which has no parent to inherit from.
        if (getPcdObject().getNameInNamespace().isEmpty())
            return false;

        // Being in the parent's child list is what marks a handle as inheriting; a null parent on
        // a non-root handle throws here.
        return parentAclHandle.hasChild(getObjectId());
    }
        

    /**
     * Marks the ACLs managed by this handle as read only
     */        
    protected void setAsReadOnly() {
        canBeModified = false;
    }
    
    /**
     * Returns if the ACLs managed by this handle are read only
     */        
    public boolean isReadOnly() {
        return !canBeModified;
    }       

    /**
     * Sets the reference to the ACL used for permission checks
     * Used for inheritance.
     * @param acl for permission checks
     */        
    protected void setAclForPermissionCheck(IPermissionCheckAcl acl, String fullName) {
        aclForPermissionCheck = acl;
        fullNameOfCheckedAcl = fullName;
    }

    /**
     * This method sets the ACL used for permission checks.
     * Therefore inheritance handling is done in this method
     * @param acl for permission checks
     */        
    protected void setNewAclForPermissionCheck(IPermissionCheckAcl acl, String fullName) {
        aclForPermissionCheck = acl;

        ((IObservable) acl).register(this);
        
        fullNameOfCheckedAcl = fullName;
        
        notifyChildrenUsingAcl(acl,fullName);
        
        // remove myself from the children
        // avoid NPE since the parent ACL handle may not exist in my reference
        if( parentAclHandle != null )
            parentAclHandle.removeFromChildList(getObjectId());
    }
    
    /**
     * Removes the own Acl and uses the parent's inherited Acl instead
     */ 
    protected void removeAclForPermissionCheck() {
        // Set to inherited Acl
        IPermissionCheckAcl parentAcl = parentAclHandle.getAclForPermissionCheck();
        
        setNewAclForPermissionCheck(parentAcl,parentAclHandle.getFullNameOfCheckedAcl());

        // After falling back to the parent's ACL the handle becomes an inheritor again and must
        // rejoin the parent's list.
        parentAclHandle.addToChildList(this);
    }
        
    /**
     * Sets the Parent handle
     * @param parentHandle parent handle
     */
    protected void setParentHandle(AclHandle parentHandle) {
        parentAclHandle = parentHandle;        
    }

    /**
     * Returns the Parent handle
     * @return parentHandle
     */
    protected AclHandle getParentHandle() {
        return parentAclHandle;        
    }

    /**
     * Returns a parent handle
     *
     * @return parent of the handle
     */
    public IAclHandle getParentAclHandle() {
       return getParentHandle();
    }

    /**
     * Returns the full name of the used Acl
     * @return FullName
     */        
    public String getFullNameOfCheckedAcl() {
        return fullNameOfCheckedAcl;
    }

    /**
     * Returns the full name of the corresponding PcdPersObject
     * @return fullname returns name in namespace (no getFullName())
     */        
    protected String getFullNameOfPcdObject() {
        return pcdObject.getNameInNamespace().toString();
    }

    /**
     * Checks if this handle has the given child or not
     * @param id is the unique Identifier (objectId) in the namespace
     * @return true if the child is in the children list
     */        
    protected boolean hasChild(String id) {

        return childAclHandles.containsKey(id);

    }

    /**
     * Enforces the lookup of the ACL for a child
     * implicitely lookup is done on-demand by getAclForPermissionCheck
     * we need to tell all known children API that there is a new ACL for permission check
     * @param newAcl which is used for permission check
     * @param fullName full name of the object from which the new ACL was taken
     */        
    protected void notifyChildrenUsingAcl(IPermissionCheckAcl newAcl, String fullName) {

        // we do not need a synchronized block here,
        // since it is secured that getAclForPermissionCheck
        // will always return an ACL
        Vector removeCanditates = new Vector();           

        Enumeration anEnum = childAclHandles.keys();
        while(anEnum.hasMoreElements()) {           
            String nextKey = (String) anEnum.nextElement();
            
            AclHandle nextChild = (AclHandle) childAclHandles.get(nextKey);
            if( nextChild != null ){
                // may not be hashed, if removed
                
                // This can only happen if inherited ACL id is checked
                // hence check if we return right away
                if (nextChild.getIntAclForPermissionCheck() == null) {
                    // We have a child that doesn't have an aclForPermissionCheck
                    // Hence we went higher up the ACL tree and we must check
                    // if the child has an own ACL
                    IAcl ownAcl = nextChild.getOwnAcl();
                    if( ownAcl != null ){
                        
                        // set the child's own ACL as the parent's ACL for checks
                        nextChild.setAclForPermissionCheck(ownAcl, nextChild.getPcdObject().getAccessUrl());

                        // now the children starting with this child
                        nextChild.notifyChildrenUsingAcl(ownAcl, nextChild.getPcdObject().getAccessUrl());
                        
                        // candidate for removal
                        // we can't remove it now, since it will implicitly
                        // break the enumeration with an exception since we change the children set
                        removeCanditates.add(nextChild.getObjectId());
                        // A child that now uses its own ACL must not be overwritten with newAcl
                        // below.
                        continue;
                    }
                }
                
                // Unlike setNewAclForPermissionCheck, this does not register as an observer and
                // does not unlink from the parent, so the child stays in the list as an inheritor.
                nextChild.setAclForPermissionCheck(newAcl,fullName);
                nextChild.notifyChildrenUsingAcl(newAcl,fullName);
            }         
        }

        // now walk the candidate list
        Enumeration candidates = removeCanditates.elements();
        while( candidates.hasMoreElements()) {
            String nextCandidate = (String) candidates.nextElement();
            removeFromChildList(nextCandidate);
        }
    }

    /**
     * Removes a ACL handle from the children list
     * @param id
     */        
    protected void removeFromChildList(String id) {
        childAclHandles.remove(id);
    }

    /**
     * Adds a ACL handle to the child list
     * @param handle
     */        
    protected void addToChildList(AclHandle handle) {
        childAclHandles.put(handle.getObjectId(), handle);
    }

    /* IObserver interface */
    
    /**
     * Handles Acl changed Observable Events or notifies the corresponding application objects to do so.
     *
     * @param aState current state of the Observed object (e.g. Acl)     
     */
    public void notify(String aState) {
    
        notifyPcdObjects(new ObservableEvent(aState));
        
        // Every state is passed down to observers and children first; only after that is the check
        // ACL updated for this handle.
        if (MESSAGE_ACL_CREATED.equals(aState)) {

            // Check if anything is to be changed if there is alreay an ACL
            if (isInheritedAcl()) {
                // the inherited ACL was taken as ACL for permission check
                
                // This propagates the creation of an own ACL down the tree.
                IAcl newAcl = getOwnAcl();
                if ( newAcl != null ) {
                    // now the object has an own ACL
                    setNewAclForPermissionCheck(newAcl, pcdObject.getAccessUrl());
                }
            }
            // else: no need for any changes:
            // own ACL which is currently used for checks remains the same
            
        } else if ("Pcd.AclModified".equals(aState)) {
            // if the changed ACL is the current aclForPermissionCheck
            
            if ( aclForPermissionCheck != null ) {
                // refresh the ACL
                aclForPermissionCheck = new Acl( getAclManager().getAcl(aclForPermissionCheck.getObjectId()), getPcdObject());
            
                setNewAclForPermissionCheck(aclForPermissionCheck, pcdObject.getAccessUrl());
            }
        } else if (MESSAGE_ACL_REMOVED.equals(aState)) {
            // ACL was removed. i.e. remove the permission check ACL from the applicaton
            if ( isInheritedAcl() == false ) {                           
                removeAclForPermissionCheck();
            }
        }
    }

    /**
     * Handles Acl changed Observable Events or notifies the corresponding application objects to do so.
     *
     * @param anEvent event issued by the IAcl     
     */
    public void observe(ObservableEvent anEvent) {
        
        // Modifications are only flagged here. They are sent to the cache and to observers later,
        // in one batch, by publishChanges.
        if (Acl.EVENT_ACL_MODIFIED.equals(anEvent)) {
            aclsChanged = true;
        }
    }
    
    /**
     * Wraps the given state into an event and observes it
     *
     * @param aState state issued by the IAcl
     */
    private void observe(String aState) {
        observe(new ObservableEvent(aState));
    }

    private void notifyAllObservers(ObservableEvent anEvent) {
        Iterator i = observers.iterator();

        while (i.hasNext()) {
             IObserver observer = (IObserver)i.next();
             observer.observe(anEvent);
        }
    }
    
    /* IObservable interface */
    
    /**
     * Issues a dispatching of all buffered acl modification events
     * to the SoftCache.
     */
    public void publishChanges() {
        if (aclsChanged == true) {
        
            notifyCache(Acl.EVENT_ACL_MODIFIED.toString());
            
			notifyPcdObjects(Acl.EVENT_ACL_MODIFIED);            

            // The flag is cleared after publishing, so repeated calls without new changes send
            // nothing.
            aclsChanged = false;
        }
    }
 
    /**
     * Notifies it's associated PcdPersObject by raising a Observable changed event to
     * it's observer, and passes the event on to all children.
     *
     * @param anEvent event to be passed on
     */
    private void notifyPcdObjects(ObservableEvent anEvent) {

        // notify myself
        notifyAllObservers(anEvent);
        
        // pass on the notification to all children        
        Enumeration anEnum = childAclHandles.keys();
        while(anEnum.hasMoreElements()) {
            
            String nextKey = (String) anEnum.nextElement();
            
            AclHandle nextChild = (AclHandle) childAclHandles.get(nextKey);
            if( nextChild != null ){
                
                // pass on the notification to all the children of the current child
                nextChild.notifyPcdObjects(anEvent);
            }         
        }
    }
    
    
    /**
     * register an observer
     *
     * @param anObserver PcdPersObject
     */
    public void register(IObserver anObserver) {
        observers.add(anObserver);
    }

    /**
     * Sends Acl changed or removed notification to the underlying (InfoSoftCache) AclHandleFactory
     * @param event
     */
    public void notifyCache(String event) {
        AclHandleFactory.getInstance().createNotification(getObjectId(), event);
    }

    /**
     * Removes Acl and corresponding AclHandle from the cache.
     * @param anInvoker
     */
    public void destroy(Object anInvoker) {
        // The object ACL is removed before the internal one, and the handles are dropped from the
        // cache last.
        removeAclInt(anInvoker);
        removeInternalAcl(anInvoker);
        removeFromCache();
    }

    /**
     * Removes this AclHandle and children AclHandles from cache
     */
    public void removeFromCache() {

        // remove all child acl handles
        Enumeration anEnum = childAclHandles.keys();
        while(anEnum.hasMoreElements()) {

            String nextKey = (String) anEnum.nextElement();

            AclHandle nextChild = (AclHandle) childAclHandles.get(nextKey);
            if( nextChild != null ){

                nextChild.removeFromCache();
            }
        }

        // The table is cleared after the recursion, which also drops the inheritance links from
        // the children back to this handle.
        childAclHandles.clear();

        AclHandleFactory.getInstance().removeAclHandle(objectId);
    }
     
    /**
    * Returns the principal as text if the trace level allows it.
    * 
    * @return principal info for tracing
    */
    private String getPrincipalTraceInfo(Object anInvoker) {
        if (Pcd.getInstance().getTrace().levelIsActive(4, Pcd.getInstance().getAdminLocation())) {
        	// The principal's text is only built when trace level 4 is active.
        	return anInvoker.toString();
        } else {
            return "Information not available with current trace level";
        }
    }

    /**
     * Removes Acl entries from all children (creates no new entries on other ACLs)
     * This is done whenever a person is removed from the principal list
     * @throws PermissionControlException
     */
    public List removeAclEntriesFromChildAcls(Object anInvoker, List entriesToBeRemoved) throws PermissionControlException {
        PermissionControlException lPrevious = null;
        boolean result = true;
        boolean atLeastOneProcessed = false;
        
        try {
            Enumeration lChildAclHandles = pcdObject.getChildAclHandlesWithOwnAcl(true);
            while (lChildAclHandles.hasMoreElements()) {
                AclHandle nextChild = (AclHandle) lChildAclHandles.nextElement();
                try {
                    IAcl childAcl = nextChild.getOwnAcl();

                    Iterator i = entriesToBeRemoved.iterator();
                    while (i.hasNext()) {
                        IAclEntry ace = (IAclEntry) i.next();
                        // Only the result of the last entry removal is kept for each child.
                        result = childAcl.removeAclEntry(anInvoker, ace);
                    }
                    if (!atLeastOneProcessed && result) {
                        atLeastOneProcessed = true;
                    }
                } catch (PermissionControlException pex) {
                    result = false;
                    if (lPrevious == null) {
                        lPrevious = pex;
                    }
                    else {
                        lPrevious.addException(pex);
                    }
                }
            }
        } catch (NamingException ex) {
            // A naming failure returns null; success always returns an empty list.
            return null;
        }
        
        if (lPrevious != null) {
            lPrevious.setPartialCompletion(atLeastOneProcessed);
            throw lPrevious;
        }
        
        return new Vector();
    }

    /**
     * Add Acl entries to the children Acls based on their inheritance property
     * @param Object anInvoker, List entries to be inherited.
     * @throws PermissionControlException
     */
    public List addAclEntriesToChildAcls(Object anInvoker, List entriesToBeAdded) throws PermissionControlException {
        PermissionControlException lPrevious = null;
        boolean result = true;
        boolean atLeastOneProcessed = false;
        
        try {
            Enumeration lChildAclHandles = pcdObject.getChildAclHandlesWithOwnAcl(true);
            while (lChildAclHandles.hasMoreElements()) {
                AclHandle nextChild = (AclHandle) lChildAclHandles.nextElement();
                try {
                    IAcl childAcl = nextChild.getOwnAcl();

                    Iterator i = entriesToBeAdded.iterator();
                    while (i.hasNext()) {
                        IAclEntry ace = (IAclEntry) i.next();

                        IAclEntry aclEntry = childAcl.createAclEntry(anInvoker, ace.getPrincipal(), ace.getPermission());
                        
                        if (aclEntry == null) {
                            // A null entry counts as failure for this child, but processing goes
                            // on.
                            result = false;
                        }
                    }
                    if (!atLeastOneProcessed && result) {
                        atLeastOneProcessed = true;
                    }
                    
                } catch (PermissionControlException pex) {
                    result = false;
                    if (lPrevious == null) {
                        lPrevious = pex;
                    }
                    else {
                        lPrevious.addException(pex);
                    }
                }
            }
        } catch (NamingException ex) {
            return null;
        }
        
        if (lPrevious != null) {
            lPrevious.setPartialCompletion(atLeastOneProcessed);
            throw lPrevious;
        }
        
        return new Vector();
    }

    /**
     * Serializes the own ACL on the AclHandle to the specified output stream
     * @param anOutputStream
     * @throws IOException Stream error
     * @throws NamingException Internal error - Access to PCD Object
     */
    public void serializeOwnAcl(OutputStream anOutputStream) throws IOException, NamingException {
        AclSerializer.serializeOwnAcl(this, anOutputStream);
    }

    /**
     * Sets the ACL from the serialized data on the stream to the AclHandle
     * @param anInvoker Current principal
     * @param anInputStream
     * @throws IOException Stream error
     * @throws NamingException Parsing error
     */     
    public void parseAclStream(Object anInvoker, InputStream anInputStream) throws IOException, NamingException {
        AclSerializer.parse(anInvoker, this, anInputStream);
    }

    private void traceAclModification(Object anInvoker, String aMod) {
    	if (Pcd.getInstance().getTrace().levelIsActive(4, Pcd.getInstance().getAdminLocation())) {
    		// The Exception passed here adds a stack trace to the log; it is never thrown.
    		Pcd.getInstance().getTrace().message(4, Pcd.getInstance().getAdminLocation(), 
                "Acl " + aMod + " for " + getFullNameOfCheckedAcl() + "\n" + " Principal: " + Pcd.getInstance().getPrincipalFactory().getPrincipalId(anInvoker), new Exception("NO error. Only for tracing ..."));
        }
    }
}
