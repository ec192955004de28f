/*
 * Plugs an IDiProxy in and out; it is reached through IAccessToAdminFunctions.getDiProxyRegistry.
 */
package com.torberel.portal.pcd.gl.internal;

import javax.naming.NamingException;

public interface IDiProxyRegistry {
	
		public void registerDiProxy(IDiProxy diProxy) throws NamingException;

		public void unregisterDiProxy() throws NamingException;
	
}
