/*
 * Adapts a UME access control list to this package's IAcl interface by forwarding each call to the
 * UME ACL held in securityAcl. Most operations call the UME ACL once. If that throws
 * UMRuntimeException, they reload the ACL by object id through the AclManager singleton and repeat
 * the call exactly once. A checked UMException from either attempt is traced through that
 * singleton and rethrown as AclImplementationException, so an AclManager must have been
 * constructed before any failure or reload occurs. UME entries are wrapped in AclEntry, and a
 * reloaded UME ACL replaces the field for every later call on the same wrapper.
 */
package com.torberel.portal.acl;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.api.UMRuntimeException;

import java.util.ArrayList;
import java.util.List;

public class Acl implements IAcl {
    
    /**
     * The UME ACL that every method delegates to. refreshSecurityAcl swaps it for a freshly loaded
     * instance, so getSecurityAcl may return a different object after a call that retried.
     */
    private com.sap.security.api.acl.IAcl securityAcl=null;
    
    /**
     * The argument is stored as given. Its object id is what a later reload looks up, so it must
     * be usable before any retry can succeed.
     */
    public Acl(com.sap.security.api.acl.IAcl acl) {
        this.securityAcl=acl;
    }
    
    /**
     *@see com.torberel.portal.acl.IAcl#addOwner(Object, Object)
     */
    public boolean addOwner(Object caller, Object principal
                           ) throws com.torberel.portal.acl.AclImplementationException {
        
        // Both principal arguments are cast to IPrincipal, so any other type fails with
        // ClassCastException before UME is reached. A second UMRuntimeException thrown by the
        // retry is not caught and reaches the caller unchanged.
        boolean added = false;                   
        try {
            try {
                added = securityAcl.addOwner( (IPrincipal) caller, (IPrincipal) principal );
            }
            catch (UMRuntimeException re) {
                // Reloading calls getObjectId on the current UME ACL directly, without retrying;
                // a checked UMException from either path becomes
                // AclImplementationException.
                refreshSecurityAcl();
                added = securityAcl.addOwner( (IPrincipal) caller, (IPrincipal) principal );
            }
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e); 
        }
        return added;                    
    }

    /**
     *@see com.torberel.portal.acl.IAcl#removeOwner(Object, Object)
     */
    public boolean removeOwner(Object caller, Object principal
                              ) throws com.torberel.portal.acl.AclImplementationException {
        
        // Uses the same single-retry pattern as addOwner. The returned flag is the UME result of
        // whichever attempt completed.
        boolean removed =false;                   
        try {
            try {
                removed = securityAcl.removeOwner( (IPrincipal) caller, (IPrincipal) principal ); 
            }
            catch (UMRuntimeException re) {
                refreshSecurityAcl();
                removed = securityAcl.removeOwner( (IPrincipal) caller, (IPrincipal) principal );
            }
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }
        
        return removed;           
    }

    /**
     *@see com.torberel.portal.acl.IAcl#isOwner(Object)
     */
    public boolean isOwner(Object principal) throws AclImplementationException { 
        
        // Only the principal is involved here, with no caller argument, and it must be an
        // IPrincipal to pass the cast.
        boolean isowner = false;
        try {
            try {
                isowner=securityAcl.isOwner((IPrincipal)principal); 
            }
            catch (UMRuntimeException re) {
                refreshSecurityAcl();
                isowner = securityAcl.isOwner((IPrincipal)principal);
            } 
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }
        
        return isowner;            
    }

    /**
     *@see com.torberel.portal.acl.IAcl#getOwners()
     */
    public List getOwners() throws AclImplementationException {
        
        // The owners list is returned as the UME ACL gives it, without wrapping its elements,
        // unlike the entry lists returned by getAclEntries.
        List owners = null;
        try {
           try {
               owners= securityAcl.getOwners(); 
           }
           catch (UMRuntimeException re) {
               refreshSecurityAcl();
               owners= securityAcl.getOwners(); 
           } 
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }
        
        return owners;             
    }

    /**  
     * @see com.torberel.portal.acl.IAcl#createAclEntry(Object, Object,String,boolean)
     */    
    public IAclEntry createAclEntry(Object caller, Object principal, 
                                    String permission, boolean isInherited 
                                   )throws AclImplementationException { 
        
        IAclEntry aclEntry=null;
        com.sap.security.api.acl.IAclEntry securityAclEntry=null;

        try {
            try {
                securityAclEntry = securityAcl.createAclEntry((IPrincipal)caller,
                                                              (IPrincipal)principal,
                                                              permission,
                                                              isInherited);
            }
            catch (UMRuntimeException re) {
                refreshSecurityAcl();
                securityAclEntry = securityAcl.createAclEntry((IPrincipal)caller,
                                                              (IPrincipal)principal,
                                                              permission,
                                                              isInherited);
            }
            // A null UME entry is passed through as null instead of being wrapped, so callers must
            // check the result.
            if (securityAclEntry!=null) {
                aclEntry = new AclEntry(securityAclEntry);
            }
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }
        return aclEntry;
    }    
        
    /**  
     * @see com.torberel.portal.acl.IAcl#removeAclEntry(Object,IAclEntry) 
     */ 
     public boolean removeAclEntry(Object caller, IAclEntry aclEntry
                                  )throws AclImplementationException {
         
        // The entry must be this package's AclEntry, because it is cast to unwrap the UME entry it
        // holds. Entries from createAclEntry or getAclEntries meet this requirement.
        boolean removed;
        
        try { 
            try {
                removed = securityAcl.removeAclEntry((IPrincipal)caller,
                                                     ((AclEntry)aclEntry).getSecurityAclEntry()); 
            }
            catch (UMRuntimeException re) {
                refreshSecurityAcl();
                removed = securityAcl.removeAclEntry((IPrincipal)caller,
                                                     ((AclEntry)aclEntry).getSecurityAclEntry());
            }  
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }
        
        return removed;
    }
      
    /** 
     * @see com.torberel.portal.acl.IAcl#resetAcl(Object)
     */                                 
    public void resetAcl(Object caller
                        )throws AclImplementationException { 
        
        try {
            try {
                // After a successful reload, the reset is applied to the freshly loaded UME ACL,
                // which also becomes the one this wrapper uses from then on.
                securityAcl.resetAcl((IPrincipal)caller);
            }
            catch (UMRuntimeException re) {
                refreshSecurityAcl();
                securityAcl.resetAcl((IPrincipal)caller);
            } 
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }
    }       
    
    /**
     * @see com.torberel.portal.acl.IAcl#getAclEntries() 
     */
    public List getAclEntries() throws AclImplementationException { 
        List listSecurityAE=null;
        List listAE=null;
        try {
           // Unlike the other read methods, this reloads the UME ACL before every listing rather
           // than only after a UMRuntimeException. The entries therefore reflect the stored ACL at
           // the time of the call, at the cost of one extra lookup.
           refreshSecurityAcl();
           listSecurityAE=securityAcl.getAclEntries(); 
           listAE=convertUmToServiceAclEntries(listSecurityAE);
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }
        
        return listAE;           
    }

    /**
     *@see com.torberel.portal.acl.IAcl#getAclEntries(Object)
     */
    public List getAclEntries(Object principal) throws AclImplementationException {
        
        List listSecurityAE=null;
        List listAE=null;
        try {
           // Takes the same always-reload approach as getAclEntries(), but asks the UME ACL only
           // for the entries of the given principal, which must be an IPrincipal.
           refreshSecurityAcl();
           listSecurityAE=securityAcl.getAclEntries((IPrincipal)principal); 
           listAE=convertUmToServiceAclEntries(listSecurityAE);
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }            
        return listAE; 
    }
    
     /**
      * Helper function to convert UM AclEntries to Service AclEntries
      *
      * @param securityAclEntries the UM acl entries
      * @return List 
      */

     private List convertUmToServiceAclEntries(List securityAclEntries) {
         
         // Keeps positions aligned with the UME list. For example, UME entries [e1, null, e2]
         // become [AclEntry(e1), null, AclEntry(e2)], so index i in the result matches index i in
         // the input.
         List listAE=new ArrayList();
         int countAclEntries=0;
         com.sap.security.api.acl.IAclEntry securityAclEntry=null;
         
         countAclEntries = securityAclEntries.size();
         
         for (int i=0 ; i<countAclEntries; i++ ) {
             
             securityAclEntry=(com.sap.security.api.acl.IAclEntry) securityAclEntries.get(i);
             if (securityAclEntry!=null) {
                 listAE.add(new AclEntry(securityAclEntry));
             }
             else {
                 listAE.add(null);
             }
         }
         return listAE;
     }

    /** 
     * @see com.torberel.portal.acl.IAcl#isAllowed(Object, String)
     */
    public boolean isAllowed(Object principal, String permission)
                            throws AclImplementationException {  
        
        boolean allowed=false;
        
        try {
            try {
                // isAllowed and hasPermission delegate to the UME methods of the same name. Any
                // difference in meaning between the two is decided by the UME ACL.
                allowed = securityAcl.isAllowed((IPrincipal)principal,permission);
            }
            catch (UMRuntimeException re) {
                refreshSecurityAcl();
                allowed = securityAcl.isAllowed((IPrincipal)principal,permission);
            } 
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }
        
        return allowed;
    }
   
    /**
     *@see com.torberel.portal.acl.IAcl#hasPermission(Object, String)
     */
    public boolean hasPermission(Object principal, String permission) throws AclImplementationException { 
        
        boolean allowed=false;
        
        try {
            try {
                allowed = securityAcl.hasPermission((IPrincipal)principal,permission);
            }
            catch (UMRuntimeException re) {
                refreshSecurityAcl();
                allowed = securityAcl.hasPermission((IPrincipal)principal,permission);
            }
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }
        
        return allowed;
    }

    /**
     * @see com.torberel.portal.acl.IAcl#getObjectId() 
     */
    public String getObjectId() throws AclImplementationException {
        
        String objectId=null;
        try {
            try {
                objectId = securityAcl.getObjectId();
            }
            catch (UMRuntimeException re) {
                refreshSecurityAcl();
                objectId = securityAcl.getObjectId();
            }
        }
        catch (UMException e) {
            AclManager.getExistingInstance().trace(1,e.getMessage(),e);
            throw new AclImplementationException(e);
        }
        
        return objectId;
    }
    
     /**
     * @see com.torberel.portal.acl.IAcl#prepare() 
     */ 
    public IAcl prepare() throws AclImplementationException { 
        IAcl acl=null;
        try {
           try {
               // The prepared UME ACL is wrapped in a new Acl rather than replacing this wrapper's
               // field, so further work goes through the returned object. On UMException no trace
               // entry is written; only the wrapped exception is thrown.
               acl = new Acl(securityAcl.prepare());
           } 
           catch (UMRuntimeException re) {
                refreshSecurityAcl();
                acl = new Acl(securityAcl.prepare());
           }
        }
        catch (UMException e) {
            throw new AclImplementationException(e);
        }
        
        return acl;
    }

    /**
     * @see com.torberel.portal.acl.IAcl#commit() 
     */
    public void commit() throws AclImplementationException { 
        
        try {
            // Has no retry on UMRuntimeException and writes no trace entry. Checked failures reach
            // the caller wrapped in AclImplementationException, and runtime ones reach it
            // directly.
            securityAcl.commit();  
        }
        catch (UMException e) {
            throw new AclImplementationException(e);
        }
    }
           
    /**
     * AclManager.removeAcl uses this to unwrap the UME ACL. It returns whatever instance the last
     * reload installed.
     */
    public com.sap.security.api.acl.IAcl getSecurityAcl() {
        return this.securityAcl;
    }  
    
    private void refreshSecurityAcl() throws UMException,AclImplementationException {
        // Looks up the UME ACL under the current ACL's object id through AclManager.getSecurityAcl
        // and stores the result, so every later call on this wrapper uses the reloaded ACL. The
        // lookup requires the AclManager singleton to exist.
        this.securityAcl = AclManager.getExistingInstance().getSecurityAcl(securityAcl.getObjectId());
    }              
} // class
