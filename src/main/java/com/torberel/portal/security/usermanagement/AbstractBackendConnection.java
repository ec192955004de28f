package com.torberel.portal.security.usermanagement;

import com.sap.security.toolkit.login.Credentials;

import java.util.HashMap;

/**
 * A connection to a back-end system (an application) that a principal's user mapping supplies the
 * logon data for. Its maker says which logon fields the system asks for; enrich hands the values
 * in through setLogonData.
 */
public abstract class AbstractBackendConnection {
    protected HashMap logonData = null;

    /**
     * @return the name of the back-end system, the key of its user mapping
     */
    public abstract String getRemoteApplication();

    /**
     * @return the logon fields the back-end system asks for
     */
    public abstract Credentials getRequiredData();

    /**
     * Takes the logon data, by field name, to log on with.
     */
    public void setLogonData(HashMap logonData) {
        // The map is kept as passed, not copied, so later changes made by the caller are seen
        // here.
        this.logonData = logonData;
    }
}
