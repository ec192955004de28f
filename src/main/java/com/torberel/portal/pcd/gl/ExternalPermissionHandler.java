/*
 * Pairs a subtree root name with the IExternalPermissionHandler responsible for that subtree.
 * Equality and hash code use only the subtree name, so two instances with the same root but
 * different handlers are treated as duplicates in sets and maps.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.acl.IExternalPermissionHandler;

import javax.naming.Name;

/**
 * An ExternalPermissionHandler represents the IExternalPermissionHandler for a certain subtree.
 * It is uniquely identified by its root name
 *
 */

public class ExternalPermissionHandler {

    private Name subtreeName;
    private IExternalPermissionHandler permissionHandler;

    /**
     * Neither argument is checked; a null subtreeName makes equals and hashCode throw
     * NullPointerException.
     */
    public ExternalPermissionHandler(Name subtreeName, IExternalPermissionHandler permissionHandler) {
        this.subtreeName = subtreeName;
        this.permissionHandler = permissionHandler;
    }
    
    public Name getSubtreeName() {
        return subtreeName;
    }
    
    public IExternalPermissionHandler getPermissionHandler() {
        return permissionHandler;
    } 
    
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if((o == null) || !(o instanceof ExternalPermissionHandler)) {
            return false;
        }
        
        ExternalPermissionHandler externalPermissionHandler = (ExternalPermissionHandler)o;
        
        return subtreeName.equals(externalPermissionHandler.getSubtreeName());
        
    }
    
    public int hashCode() {
        return subtreeName.hashCode();
    }  
}
