/*
 * Extends the navigation request contract with access to the user, to session and request-scoped
 * values, to node marks and to the parameters set on this request, and redeclares a few request
 * accessors.
 */
package com.torberel.portal.navigation;

import com.sap.portal.navigation.INavigationRequest;
import com.sap.security.api.IPrincipal;

import java.util.Locale;
import java.util.Map;

public interface IGenericRequest extends INavigationRequest {

	public IPrincipal getUser();
	
	public void putSessionValue(String key, Object value);
	public Object getSessionValue(String key);
	public void removeSessionValue(String key);
	
	public void putValue(String key, Object value);
	public Object getValue(String key);

	public String getNodeMark();
	public void setNodeMark(String nodeMarkKey);
	public Map getRecentlySetParameters();
    
    public Locale getLocale();

    public StringBuffer getRequestURL();
    public Map getParameterMap();
    public Object getAttribute(String key);
}
