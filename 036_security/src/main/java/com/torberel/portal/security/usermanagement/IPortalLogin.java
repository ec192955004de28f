package com.torberel.portal.security.usermanagement;

import com.sap.security.toolkit.login.Credentials;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs users in and out of the portal and tells who is logged in.
 */
public interface IPortalLogin {
    public IUser login(HttpServletRequest request, HttpServletResponse response, String authScheme)
        throws UserManagementException;

    public void logout(HttpServletRequest request, HttpServletResponse response);

    public IUser getLoggedInUser(HttpServletRequest request, HttpServletResponse response, String authScheme);

    public Credentials getRequiredCredentials(HttpServletRequest request, String authScheme)
        throws UserManagementException;

    public Calendar getTicketExpiration(String ticket) throws UserManagementException;

    public void setR3ReferenceSystem(String sysname);

    public String getR3ReferenceSystem();

    public String getSuperAdminToken();
}
