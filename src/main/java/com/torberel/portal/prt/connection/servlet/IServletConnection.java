package com.torberel.portal.prt.connection.servlet;

import com.torberel.portal.prt.dispatcher.IDispatcherContext;

/**
 * Entry point for each request; any exception propagates to the caller.
 */
public interface IServletConnection {
	/**
	 * The entry method per request for the portal framework.
	 * @param context The DispatcherContext to be used.
	 */
	public void handleRequest(IDispatcherContext context) throws Exception;
}
