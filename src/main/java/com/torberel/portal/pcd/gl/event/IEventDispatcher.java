package com.torberel.portal.pcd.gl.event;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Provides methods to manage <code>PcdListener</code>s.<br>
 * To register a <code>PcdListener</code> the application must provide a
 * scope and optional a filter. These properties are used to filter events
 * for that <code>PcdListener</code> by initiator and event type
 * (object created, attribute changed, etc.).
 */
public interface IEventDispatcher {

	/**
	 * The scope is a Name, not a String; the filter may restrict events by initiator and event
	 * type.
	 */
	public void addListener(Name scope,
							String filter,
							PcdListener listener)
				   throws NamingException;

	/**
	 * Removes the listener from every scope it was added with, because no scope is given here.
	 */
	public void removeListener(PcdListener listener)
				   throws NamingException;
}
