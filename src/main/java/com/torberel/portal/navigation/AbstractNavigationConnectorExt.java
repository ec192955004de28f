package com.torberel.portal.navigation;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;

/**
 * Base implementation of <code>INavigationConnectorExt</code> with default behaviour
 * that connectors can extend.
 */
public abstract class AbstractNavigationConnectorExt implements INavigationConnectorExt {
   
    //~ Methods

    public String getConnectorCacheDiscriminator(Hashtable environment) {
        // Null means no discriminator is contributed; subclasses override it when cache entries
        // must differ.
        return null;
    }
    
    /**
     * returns nodes by quick link
     */
    public NamingEnumeration getNodeByQuickLink(Hashtable env, String quickLink) {
        // No quick-link lookup by default; callers must accept null rather than an empty
        // enumeration.
        return null;
    }
   
}
