/*
 * Gives administrative code one access point to engine services; most getters return Object, so
 * callers cast the result to the type they expect.
 */
package com.torberel.portal.pcd.gl.internal;

import java.util.List;

public interface IAccessToAdminFunctions {
	
	public final static String PCD_ENGINE_SERVICE = "com.sap.tc.pcd.gl.srv";
		
	public Object getConfigAdmin();
	
	public Object getSoftCachesAdministration();
	
	public Object getChangeRecordingProxy();
	
	public Object getPortalPrincipalFactory();
	
	public String getRoleProviderId();
	
	public void setRoleProviderId(String roleProviderId);
	
	public List getApplicationIds();
	
	public Object getAclFactory();
	
	public Object getLockManagerFactory();
	
	/**
	 * Unlike most getters here, this one is typed: it returns the registry through which an
	 * IDiProxy is plugged in.
	 */
	public IDiProxyRegistry getDiProxyRegistry();
	
	public Object getTrace();
	
	public Object getTransportProcessor();
	
	public Object getBasicTransport();
	
	public void handleSoftCachesRelease();
	
	public IAdminTraceability getAdminTraceability();
}
