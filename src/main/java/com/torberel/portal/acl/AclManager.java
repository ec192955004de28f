/*
 * Exposes UME ACL management through this package's IAclManager, wrapping returned UME ACLs in
 * Acl. Each constructor call stores the new manager in a static field. Acl uses that field to
 * trace errors and to reload its UME ACL by object id, so an instance must exist, normally created
 * through AclFactory.getAclManager, before any Acl meets an error or retry. Most public operations
 * catch UMException and any other Exception, trace it at level 1, and return null, false or an
 * empty list instead of throwing.
 */
package com.torberel.portal.acl;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.ArrayList;
import java.util.List;

public class AclManager implements IAclManager {    

    /**
     * Trace location name, also used by AclFactory for its severe messages.
     */
    protected static final String TRACE_ID_ACL = "Acl";
    private com.sap.security.api.acl.IAclManager securityAclManager = null;
    /**
     * Overwritten by every constructor call, so the most recently constructed manager wins. It is
     * null until the first one is built.
     */
    private static com.torberel.portal.acl.AclManager INSTANCE=null;
    private ITrace trace = null;
    private ILocation traceLocation = null;
    
    /**
     * Creates a new instance of AclManager 
     */
    public AclManager(com.sap.security.api.acl.IAclManager umAclManager,ITrace trace) {
        this.securityAclManager=umAclManager;
        this.trace=trace;
        // The trace location is resolved once here and reused by every trace call.
        this.traceLocation = trace.getLocation(TRACE_ID_ACL);
           
        INSTANCE=this;
    }
    
    protected static com.torberel.portal.acl.AclManager getExistingInstance() { 
        return INSTANCE;
    }

    /**
     * @see com.torberel.portal.acl.IAclManager#createAcl(Object, String)
     **/    
     public IAcl createAcl(Object caller, String objectId) {  
        
        // A null UME result or any failure, including a caller that is not an IPrincipal, yields
        // null. Only the trace records the cause.
        IAcl acl=null;
        com.sap.security.api.acl.IAcl securityAcl=null;
        
        try {
            securityAcl=securityAclManager.createAcl((IPrincipal) caller,objectId);
            if (securityAcl!=null) {
                acl = new Acl ( securityAcl );
            }
        }
        catch (UMException e) {
            trace(1,e.getMessage(),e);
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);       
        }
        
        return acl;
    }
    
     /**
      * @return com.sap.security.api.acl.IAcl for an objectId
      */
    protected com.sap.security.api.acl.IAcl getSecurityAcl(String objectId) throws UMException {
          // Unlike getAcl, this returns the raw UME ACL and lets UMException propagate. Acl turns
          // that exception into AclImplementationException.
          return securityAclManager.getAcl(objectId);    
    }
    
    /**   
     * @see com.torberel.portal.acl.IAclManager#getAcl(String)
     **/
    public IAcl getAcl(String objectId) {
        
        IAcl acl=null;
        com.sap.security.api.acl.IAcl securityAcl=null;
        
        try {
            // A missing ACL and a failed lookup both return null. Only the trace tells them apart.
            securityAcl=securityAclManager.getAcl(objectId);
            if (securityAcl!=null) {
                acl = new Acl ( securityAcl );
            }
        }
        catch (UMException e) {
            trace(1,e.getMessage(),e);
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);
        }
        
        return acl;
    } 
      
    /** 
     * @see com.torberel.portal.acl.IAclManager#getAcls(String[])
     **/
    public List getAcls(String[] objectIds) {  
        
        com.sap.security.api.acl.IAcl[] acls=null;
        // The list starts empty, so a failure in the UME call returns an empty list rather than
        // null.
        List listAcls = new ArrayList();
        int countAcls=0;
        
        try {
            acls=securityAclManager.getAcls(objectIds);
            countAcls = acls.length;
            
            for (int i=0 ; i<countAcls; i++ ) {
            
                // Null slots are kept so the result lines up with the UME array by index: [x,
                // null] becomes [Acl(x), null].
                if (acls[i]!=null) {
                    listAcls.add(new Acl ( acls[i] ));
                }
                else {
                    listAcls.add(null);
                }
            }
        }
        catch (UMException e) {
            trace(1,e.getMessage(),e);
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);
        }
            
        return listAcls;        
    }
         
    /**
     * @see com.torberel.portal.acl.IAclManager#removeAcl(Object, String)
     **/    
    public boolean removeAcl(Object caller, String objectId) {  
       
        boolean removed=false;
            
        try { 
            removed = securityAclManager.removeAcl( (IPrincipal)caller, objectId );
        }
        catch (UMException e) {
            trace(1,e.getMessage(),e);   
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);
        }
        
        return removed;
    }
    
    /**
     * @see com.torberel.portal.acl.IAclManager#removeAcl(Object, IAcl)
     **/    
    public boolean removeAcl(Object caller, IAcl acl) {   
        
        boolean removed=false;
            
        try { 
            // The cast requires this package's Acl class. Any other IAcl causes
            // ClassCastException, which is caught below and reported as false.
            removed = securityAclManager.removeAcl( (IPrincipal)caller, ((Acl)acl).getSecurityAcl() );
        }
        catch (UMException e) {
            trace(1,e.getMessage(),e);   
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);
        }    
       
        return removed;
    }

    /** 
     * @see com.torberel.portal.acl.IAclManager#removeAcls(Object, String[])  
     **/   
    public boolean removeAcls(Object caller, String[] objectIds) { 
            
        boolean removed=false;
            
        try { 
            // UME returns one boolean for the whole batch, which does not say which ids were
            // removed.
            removed = securityAclManager.removeAcls( (IPrincipal)caller, objectIds );
        }
        catch (UMException e) {
            trace(1,e.getMessage(),e);   
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);
        }
        
        return removed;
    }    

    /** 
     * @see com.torberel.portal.acl.IAclManager#addPermission(String, List)
     **/   
    public boolean addPermission(String permission, List members) { 
        
        boolean added=false;
            
        try { 
            // AclFactory.registerPermission backs the same UME addPermission call. This variant
            // reports the outcome as a boolean instead of only tracing failures.
            added = securityAclManager.addPermission(permission, members);
        }
        catch (UMException e) {
            trace(1,e.getMessage(),e);   
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);
        }
        
        return added;
    }

    /** 
     * @see com.torberel.portal.acl.IAclManager#removePermission(String)  
     **/   
     public boolean removePermission(String permission) {
         
        boolean removed=false;
            
        try { 
            removed = securityAclManager.removePermission(permission);
        }
        catch (UMException e) {
            trace(1,e.getMessage(),e);   
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);
        }
        
        return removed;
     }

    /** 
     * @see com.torberel.portal.acl.IAclManager#getPermissions(String)
     **/
    public List getPermissions(String objectType) {
        
        List permissions=null;
            
        try { 
            // Returns null, not an empty list, when the lookup fails.
            permissions = securityAclManager.getPermissions(objectType);
        }
        catch (UMException e) {
            trace(1,e.getMessage(),e);   
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);
        }
        
        return permissions;   
    }    

    /** 
     * @see com.torberel.portal.acl.IAclManager#isAllowed(String, Object, String)
     **/    
    public boolean isAllowed(String objectId,Object principal,String permission) {
        
        boolean allowed=false;
            
        try { 
            // The check is made against the stored ACL by object id, without building an Acl
            // wrapper. Any failure denies with false.
            allowed = securityAclManager.isAllowed(objectId,(IPrincipal)principal,permission);
        }
        catch (UMException e) {
            trace(1,e.getMessage(),e);   
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);
        }
        
        return allowed;   
    }

    /** 
     * @see com.torberel.portal.acl.IAclManager#isAllowed(String[], Object, String)
     **/
    public boolean isAllowed(String[] objectIds, Object principal, String permission) {
        
       boolean allowed=false;
            
       try { 
           // Returns UME's single answer for the whole set of ids, and false on any failure.
           allowed = securityAclManager.isAllowed(objectIds,(IPrincipal)principal,permission);
       }
        catch (UMException e) {
            trace(1,e.getMessage(),e);   
        }
        catch (Exception e) {
            trace(1,e.getMessage(),e);
        }
        
        return allowed;   
    }
    
    /**
     * logs Acl Information according to the given parameters 
     */    
    public void logAclInfo(String objectID,String objectName,String comment) {
        // Unlike the other operations this has no exception handling, so anything UME throws
        // reaches the caller.
        securityAclManager.logAclInfo(objectID,objectName,comment);  
    }
    
    /**
     * Trace function for AclManager.
     * Traces a message for AclManager.
     * 
     * @param traceLevel The severity of this trace entry (see ITrace).
     * @param message The message string
     * @param ex An exception object (or null if none)
     */

    public void trace(int traceLevel, String message, Exception ex) {
        // Both Acl and this class trace through here. The level passes straight to ITrace, and
        // every call in these classes uses level 1.
        trace.message(traceLevel,this.traceLocation, message, ex);
    }
    
} // class
