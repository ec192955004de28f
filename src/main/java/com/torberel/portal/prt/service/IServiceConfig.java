package com.torberel.portal.prt.service;

import java.util.Enumeration;

/**
 * Users of a specific service can ask the service for configuration information. 
 * This configuration information might be retrieved by various means: e.g. by reading 
 * a file or by getting it from portal runtime properties or by other means. 
 * As a general rule, a client of a service must not assume that the configuration 
 * information is necessarily located in a specific design place.
 */
public interface IServiceConfig 
{
    /**
     * Returns a configuration property declared for this service. 
     * @param property the name of a property.
     * @return the value stored for this property.
     */
    public String getProperty (String property);
    
    /**
     * Returns an enumeration of all properties declared for a service.
     * @return all declare properties for this service.
     */    
    public Enumeration getProperties();
}
