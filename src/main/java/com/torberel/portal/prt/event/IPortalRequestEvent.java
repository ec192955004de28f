package com.torberel.portal.prt.event;

import com.torberel.portal.prt.pom.IEvent;

/**
 * <p>
 * The portal forwards HTTP Requests to the portal components according
 * with the the portal-desciptor settings. If new request turned up it also
 * fires <code>IPortalRequestEvent</code>, before forwarding Request 
 * to the portal component.
 * </p>
 */

public interface IPortalRequestEvent extends IEvent
{
	/**
	 * Returns the name of this event
	 */
	String getName();
	
	/**
     * Returns the <code>IPortalRequestEventData</code> of this event
     */
	IPortalRequestEventData getData();
}
