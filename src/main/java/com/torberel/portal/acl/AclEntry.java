/*
 * Wraps a UME ACL entry so it can be handed out through this package's IAclEntry interface. Each
 * query is forwarded to the wrapped entry, and getSecurityAclEntry exposes that entry again for
 * Acl.removeAclEntry.
 */
package com.torberel.portal.acl;

import com.sap.security.api.IPrincipal;

public class AclEntry implements IAclEntry {    

    private com.sap.security.api.acl.IAclEntry securityAclEntry=null;
    
    public AclEntry(com.sap.security.api.acl.IAclEntry aclEntry) { 
        this.securityAclEntry=aclEntry;
    }
    
    /**
     * @see com.torberel.portal.acl.IAclEntry#getPrincipal()
     */
    public Object getPrincipal() {
        
        IPrincipal principal=null;
        
        // Returned as Object per the interface. The runtime value is the UME principal, which Acl
        // methods accept back after casting to IPrincipal.
        principal=securityAclEntry.getPrincipal();
        
        return principal;
    }
    
    /**
     * @see com.torberel.portal.acl.IAclEntry#getPermission()
     */
    public String getPermission() {
        
        String permission;
        
        permission=securityAclEntry.getPermission();
        
        return permission;
    }
    
    /**
     * @see com.torberel.portal.acl.IAclEntry#isAllowed(String)
     */
    public boolean isAllowed(String permission) {
        
        boolean allowed;
        
        allowed=securityAclEntry.isAllowed(permission);
        
        return allowed;
    }
    
    /**
     * @see com.torberel.portal.acl.IAclEntry#isInherited()
     */
    public boolean isInherited() {
        
        boolean inherited;
        
        inherited=securityAclEntry.isInherited();
        
        return inherited;
    }
    
    /**
     * @return Returns the security Acl Entry.
     */
    public com.sap.security.api.acl.IAclEntry getSecurityAclEntry() {
        // Returns the same UME entry passed to the constructor. Acl.removeAclEntry relies on this
        // to hand the original entry back to UME.
        return securityAclEntry;
    } 
}
