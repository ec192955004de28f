package com.torberel.portal.security.usermanagement;

/**
 * Hands out the technical users that services run as.
 */
public interface IServiceUserFactory {
    /**
     * Users are looked up by logon name, and a failure is reported as UserManagementException.
     */
    public IUser getServiceUser(String logonName) throws UserManagementException;
}
