package com.torberel.portal.security.usermanagement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs users in to the portal and tells who is logged in.
 */
public interface IPortalLogin {
    public IUser login(HttpServletRequest request, HttpServletResponse response, String authScheme)
        throws UserManagementException;

    /**
     * Takes the same arguments as login but declares no UserManagementException.
     */
    public IUser getLoggedInUser(HttpServletRequest request, HttpServletResponse response, String authScheme);
}
