package com.torberel.portal.prt.event;

import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.pom.IEvent;

/**
 * <p>
 * Exchange between portal components.
 * The recipient of the event should return the same data !
 * So the each event-triggerer should consider the fact, that the listener will shift the event back. 
 * </p>
 * 
 */
public interface IPortalComponentEvent extends IEvent {
		
	/**
	 * Returns the name of this message. Any listener can react on a event, that has not his
	 * message defined.
	 */
	public String getName();
	/**
	 * Returns the eventData object, that contains the key/value pair of the event
	 */
	public IPortalComponentEventData getEventData();
	/**
	 * Returns the source portal component context 
	 */
	public IPortalComponentContext getSource();
	
	/**
	 * Returns namespace (sub space)
	 */
	public String getNameSpace(); 
}
