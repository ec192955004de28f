package com.torberel.portal.security.usermanagement;

import java.net.HttpURLConnection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds a principal's logon data for a back-end system to a connection.
 */
public interface ILogonDataBroker {
    /**
     * Only this overload returns a result; the two taking a request return nothing.
     */
    public boolean enrich(AbstractBackendConnection abc);

    public void enrich(HttpServletRequest request, HttpURLConnection connection);

    /**
     * This returns void, so logon data can only reach the back end through the objects passed in.
     */
    public void enrich(HttpServletRequest request, Properties JCOProps, String system, String authMethod);
}
