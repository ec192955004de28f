/*
 * Declares the naming steps for navigation nodes: deriving a node's parent or child name,
 * composing a name from a connector name, an optional dn and a component array, and building a
 * node from a connector node. Every naming step takes an envelope table and may throw
 * NamingException; node creation declares no checked exception.
 */
package com.torberel.portal.navigation;

import java.util.Hashtable;

import javax.naming.NamingException;

public interface INavigationNamingHandler
{

	public String getNavNodeParentName(Hashtable envelope, String name) throws NamingException;
	public String getNavNodeChildName(Hashtable envelope, String name, String relName) throws NamingException;
	public String composeName(Hashtable envelope, String connectorName,int numberOfComponents, String[] components) throws NamingException ; 
	public String composeName(Hashtable envelope, String connectorName, String dn, int numberOfComponents, String[] components) throws NamingException ;
	public INavigationNode createNavigationNode(INavigationConnectorNode connectorNode, String navigationUrl, String name, Hashtable environment) ;	

	
	
}
