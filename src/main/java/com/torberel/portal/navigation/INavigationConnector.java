package com.torberel.portal.navigation;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;

/**
 * Minimal connector contract; INavigationConnectorExt adds the cache discriminator and quick-link
 * lookup.
 */
public interface INavigationConnector {

	/**
	 * Retrieves the initial naming set of nodes that can be accessed in the connector.
	 *
	 * @return the current set of root nodes
	 */
	NamingEnumeration getInitialNodes(Hashtable environment);
	

	/**
	 * Retrieves the node for a valid connection key that is also accessible
	 * in the environment hashtable. 
	 *
	 * @param connectorNodeName
	 * 
	 * @return  the node that results from looking up the node provided by the connectorNodeName
	 */
	INavigationConnectorNode getNode(Hashtable environment, String connectorNodeName);
	

	/**
	 * Retrieves a NamingEnumeration for a set of Nodes. The connector node list
	 * supplied refer to nodes in the same connector.
	 *
	 * @param nodeIDs
	 * 
	 * @return the NamingEnumeration of all the Nodes.
	 */
	NamingEnumeration getNodes(Hashtable environment, Vector nodeIDs);
    
    	

}
