package com.torberel.portal.security.usermanagement;

/**
 * One user mapping: a portal user and the user it is mapped to in a back-end system.
 */
public interface IUserMappingEntry {
    /**
     * Only the portal user is read through this interface, and it declares no getter for the
     * back-end user.
     */
    public String getPortalUser();
}
