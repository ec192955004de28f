package com.torberel.portal.navigation;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;

/**
 * Interface for Back-end-oriented functionality.
 */
public interface INavigationConnectorExt extends INavigationConnector {
    
    /**
     * This method is responsible to return the cache-discriminator for the
     * user. It can be the user name or any part of the identifier that is
     * also contained in the user object's getKey() method.
     * If the discriminator is not part of the user object's key then it has
     * to be supplied through the environment
     * 
     * @param env Environment through which the properties can be supplied.
     * 
     * @return the cache discriminator
     */
    String getConnectorCacheDiscriminator(Hashtable env);
    
    /**
     * returns nodes by quick link
     */
    public NamingEnumeration getNodeByQuickLink(Hashtable env, String quickLink);
}
