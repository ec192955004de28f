/*
 * Builds the package's ACL objects around a UME ACL manager. It hands out the shared AclManager,
 * creating it when none exists yet, and registers permissions and permission members directly with
 * UME.
 */
package com.torberel.portal.acl;

import com.sap.security.api.UMException;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.Iterator;
import java.util.List;

public class AclFactory implements IAclFactory { 
    
    private com.sap.security.api.acl.IAclManager securityAclManager = null;    
    
    private ITrace trace = null;

    /**
     * Creates a new instance of AclFactory 
     * 
     * @param umAclManager the UM acl manager
     * @param trace the trace access
     */
    public AclFactory(com.sap.security.api.acl.IAclManager umAclManager,ITrace trace) {
        this.securityAclManager=umAclManager;
        this.trace=trace;
    }

    /**
     * @see com.torberel.portal.acl.IAclFactory#getAclManager() 
     */
    public IAclManager getAclManager() {     
       
        IAclManager result=null;
        AclManager aclManager=null;
        
        // Without a UME manager the result is null. Otherwise an existing AclManager is reused,
        // even one built around a different UME manager, and a new one makes itself the shared
        // instance in its constructor.
        if (securityAclManager!=null) {    
            aclManager=AclManager.getExistingInstance();
            if (aclManager==null) {
                result = new AclManager(this.securityAclManager,trace);    
            }
            else {
                result=aclManager;
            }
        }
        
        return result;  
    }
    
    /**
     * @see com.torberel.portal.acl.IAclFactory#registerPermission(String,List)
     */    
    public void registerPermission(String newPermission, List containedPermissions) {
        try {
           securityAclManager.addPermission(newPermission, containedPermissions);
        }
        catch(UMException ex){
           // Registration failures are traced as severe and swallowed, so the caller gets no sign
           // that the permission was not added.
           trace.severe(trace.getLocation(AclManager.TRACE_ID_ACL),"UME Exception occured: ",ex);
        }        
    }
    
    /**
     * @see com.torberel.portal.acl.IAclFactory#addPermissionMembers(String,List)
     */
    public boolean addPermissionMembers(String permission, List members) {
       try {
          // Members are added one at a time, and each must be a String. The first UMException
          // returns false, and members added before it are not undone here.
          Iterator memberList = members.iterator();
          while(memberList.hasNext()) {
                String nextMember = (String)memberList.next();
                securityAclManager.addPermissionMember(permission, nextMember);
          }
          return true;
          
       } catch (UMException ex){
            return false;
       }
    }
    
    /**
     * @see com.torberel.portal.acl.IAclFactory#getOwnerPermissionName()   
     */
    public String getOwnerPermissionName() {
        // A fixed name that does not depend on the UME manager.
        return "owner";
    }        
} // class
