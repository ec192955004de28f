package com.torberel.portal.prt.service;

import com.torberel.portal.prt.runtime.PortalException;

import java.util.Enumeration;

/**
 * Summary
 * * Allows service to read back their own configuration information. This 
 * includes roles and settings.
 * * Do not use for service configuration. Service profile is intended for 
 * semantic instances, e.g. ones concerned with users and roles.
 */
public interface IServiceProfile 
{
    /**
     * Return the value of the specified property.
     * @param key the name (as indentifier) of a property.
     */
    public String getProperty(String key);
    
    /**
     * Returns an enumeration of all defined service profiles.
     */    
    public Enumeration getProperties();
    
    /**
     * Sets a profile property associated with this service and a given
     * service instance. The information is immediately modified but
     * remains volatile until [store] is called.
     */
    public void setProperty(String key, String value);
    
    /**
     * Store the profile and push it into an infinite storage. Note that this
     * call might be expensive. Therefore, calling store more often than
     * necessary or repetitive can hurt performance.
     */
    public void store() throws PortalException;
}
