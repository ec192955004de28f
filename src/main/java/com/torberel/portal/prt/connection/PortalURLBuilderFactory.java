/*
 * Creates a new PortalURLBuilder for the given connection name on each call.
 */
package com.torberel.portal.prt.connection;

public class PortalURLBuilderFactory implements IPortalURLBuilderFactory {
	public IPortalURLBuilder newInstance(String connectionName){
		return new PortalURLBuilder(connectionName);
	}
}
