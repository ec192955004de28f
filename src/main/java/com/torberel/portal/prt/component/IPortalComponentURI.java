package com.torberel.portal.prt.component;

import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.NodeMode;

/**
 * Interface to access the http_bac http anchor parameter.
 */
public interface IPortalComponentURI {
		
	/**
	 * Sets the event that is send back to the namespace of the target ncx.
	 * @param pageEvent an IEvent or IPortalRequestEvent
	 */
	public void setPortalRequestEvent(IPortalRequestEvent pageEvent);

	
	/**
	 * Gets the event that is send back to the namespace of the target ncx.
	 * @return always an IEvent or IPortalRequestEvent or null
	 */
	public IPortalRequestEvent getPortalRequestEvent();
	
	/**
	 * Sets the target context for the url.
	 * @param contextName
	 */
	public void setContextName(String contextName);
	
	
	/**
	 * Gets the target context for the url.
	 * @return the target context name
	 */
	public String getContextName();

	
	/**
	 * Sets the target node for the uri. 
	 * The target node may differ from the current node. 
	 * This enables to jump into a non normal navigation area by creating an URL without 
	 * changing the current navigation. 
	 * USE THIS ONLY TO JUMP TO PARENT NODES OF THE ACTUAL NODE (IN REGARD OF NAVIGATION) 
	 * BECAUSE THE CLIENT WILL EXPIRE THIS CONTEXT.
	 * @param node
	 */
	public void setTargetNode(INode node);
	
	/**
	 * Gets the target node for the url or null
	 * @return
	 */
    public INode getTargetNode();
	
	
	/**
	 * Sets the target node mode for the uri. The node mode may differ from the node mode 
	 * calculated from the nodes template. 
	 * @param nodemode
	 */
	public void setNodeMode(NodeMode nodemode);
	
	/**
	 * Gets the target node mode for the url or null
	 * @return
	 */
	 public NodeMode getNodeMode();
	 
	 
}
