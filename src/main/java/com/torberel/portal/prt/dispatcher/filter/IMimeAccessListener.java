package com.torberel.portal.prt.dispatcher.filter;

import com.torberel.portal.prt.dispatcher.DispatcherException;

import java.io.IOException;

/**
 * Filters calls in order to check, if a certain resource has been accessed or not.
 * An <code>IMimeAccessListener</code> can be registered for an application by setting the 
 * application context attribute listed below to the instance of the <code>IMimeAccessListener</code>.
 * If an <code>IMimeAccessListener</code> is registered, each resource access results in one call
 * of the registed method.
 * 
 */
public interface IMimeAccessListener {
	/**
	 * Application context attribute name. Use this attribute name to bind your instance of the
	 * actual <code>IMimeAccessListener</code> implementation, which should be notified about accessed 
	 * resources. 
	 */
	public static final String LISTENER = IMimeAccessListener.class.getName()+"/listener"; 
	/**
	 * Called if resource from application <code>appName</code> has been accessed.
	 * 
	 * @param appName The name of the application the resource belongs to. 
	 * @throws DispatcherException  e.g. if the descriptor application could not be found or inconsistent
	 */
	void access(String appName) throws IOException, DispatcherException;
}
