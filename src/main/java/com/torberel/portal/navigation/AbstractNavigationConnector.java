package com.torberel.portal.navigation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;

/**
 * Base implementation of <code>INavigationConnectorExt</code> with default behaviour
 * that connectors can extend.
 */
public abstract class AbstractNavigationConnector implements INavigationConnectorExt {
   
    //~ Methods

    public String getConnectorCacheDiscriminator(Hashtable environment) {
        // Null here means the connector contributes no discriminator of its own; subclasses
        // override it when cache entries must differ per user or context.
        return null;
    }

    /**
     * Returns a list holding the single cache discriminator of the connector.
     */
    public List getConnectorCacheDiscriminators(Hashtable environment) {
        // The list always holds exactly one element, which may be null when the single-value
        // method is not overridden.
        List retList = new ArrayList();
        retList.add(getConnectorCacheDiscriminator(environment));
        return retList;
    }

    /**
     * Returns the discriminator that identifies a root node of the connector.
     * By default the method returns the name of the node.
     */
    public String getNodeDiscriminator(Hashtable env, String nodeName) {
        // Identity by default, so two root nodes with the same name share one discriminator.
        return nodeName;
    }

	/**
	 * Returns the connector profile.
	 * @return NavigationConnectorProfile
	 */
	public NavigationConnectorProfile getConnectorProfile() {
		return null;
	}
	/**
	 * Releases the connector.
	 */
	public void closeConnector() {
		
	}
    /**
     * returns nodes by quick link
     */
    public NamingEnumeration getNodeByQuickLink(Hashtable env, String quickLink) {
         return null;
     }

    
    /**
     * Connectors are cachable unless a subclass overrides this to return false.
     */
    public boolean isCachable(){return true;}
    
    public abstract NamingEnumeration getInitialNodes(Hashtable environment);

    public abstract INavigationConnectorNode getNode(Hashtable environment, String connectorNodeName);

    public abstract NamingEnumeration getNodes(Hashtable environment, Vector nodeIDs);
     
}
