package com.torberel.portal.security.usermanagement;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A way to log in on a request; doLogin returns the ID of the user logged in.
 */
public interface IInitialLogin {
    public void initialize(Properties props);

    public String doLogin(HttpServletRequest req, HttpServletResponse resp) throws UserManagementException;
}
