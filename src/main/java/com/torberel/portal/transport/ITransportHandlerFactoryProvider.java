/*
 * Supplies a transport handler factory for a name and an optional JNDI environment.
 */
package com.torberel.portal.transport;

import java.util.Hashtable;

public interface ITransportHandlerFactoryProvider 
{
	public ITransportHandlerFactory getTransportHandlerFactory(String aFactoryName, Hashtable aEnvironment)
		throws TransportException;
}
