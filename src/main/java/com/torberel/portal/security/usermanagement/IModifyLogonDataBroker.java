package com.torberel.portal.security.usermanagement;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Changes a principal's logon data for back-end systems: the logon form a back end asks for, and
 * the data entered in it.
 */
public interface IModifyLogonDataBroker {
    public void sendLogonScreen(AbstractBackendConnection abc, HttpServletRequest request, HttpServletResponse response)
        throws IOException;

    /**
     * Writes the form to the given writer rather than to a response, unlike the overload above.
     */
    public void sendLogonScreen(AbstractBackendConnection abc, HttpServletRequest request, PrintWriter out);

    public void saveLogonData(AbstractBackendConnection abc, HttpServletRequest request) throws UserManagementException;

    /**
     * logonData is a raw HashMap, so its key and value types are not fixed by this signature.
     */
    public void saveLogonData(AbstractBackendConnection abc, HashMap logonData) throws UserManagementException;

    /**
     * Deletes by application name, not through a connection like the save methods.
     */
    public void deleteLogonData(String applicationName) throws UserManagementException;
}
