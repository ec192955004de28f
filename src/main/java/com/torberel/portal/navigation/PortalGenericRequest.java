/*
 * Adapts a portal component request to the generic request interface by passing each call to the
 * wrapped IPortalComponentRequest or to its servlet request and HTTP session. Parameter reads go
 * straight to the servlet request. setParameter records each value in a local map, which
 * getRecentlySetParameters exposes, and forwards the value when the wrapped request is an
 * INavigationRequest. The session methods use getSession() of the servlet request, which creates a
 * session when none exists.
 */
package com.torberel.portal.navigation;

import com.sap.portal.navigation.INavigationRequest;
import com.sap.security.api.IPrincipal;
import com.torberel.portal.prt.component.IPortalComponentRequest;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

public class PortalGenericRequest implements IGenericRequest {

	/**
	 * Stays null until the first setParameter call, so getRecentlySetParameters returns null when
	 * nothing was set; setting the same name again overwrites the earlier value.
	 */
	private Map _recentlyParams;

	private IPortalComponentRequest _request = null;

	public PortalGenericRequest(IPortalComponentRequest request) {
		this._request = request;
	}

	public String getParameter(String name) {
		return _request.getServletRequest().getParameter(name);
	}

	public Enumeration getParameterNames() {
		return _request.getServletRequest().getParameterNames();
	}

	public String[] getParameterValues(String name) {
		return _request.getServletRequest().getParameterValues(name);
	}

	public void setParameter(String name, String value) {
		if (_recentlyParams == null)
			_recentlyParams = new HashMap();
		_recentlyParams.put(name, value);
		// The value reaches the wrapped request only when it is a navigation request; getParameter
		// reads the servlet request only and never this local map.
		if (_request instanceof INavigationRequest) {
			((INavigationRequest) _request).setParameter(name, value);
		}
	}

	public IPrincipal getUser() {
		return _request.getUser();
	}

	public void putSessionValue(String key, Object value) {
		HttpSession httpSession = _request.getServletRequest().getSession();
		httpSession.setAttribute(key, value);
	}

	public Object getSessionValue(String key) {
		HttpSession httpSession = _request.getServletRequest().getSession();
		return httpSession.getAttribute(key);

	}

	public void removeSessionValue(String key) {
		HttpSession httpSession = _request.getServletRequest().getSession();
		// removeValue is the older servlet name for removing a session attribute; as in the other
		// session methods, getSession() creates a session if none exists.
		httpSession.removeValue(key);

	}

	public void putValue(String key, Object value) {
		_request.putValue(key, value);
	}

	public Object getValue(String key) {
		return _request.getValue(key);
	}

	public String getNodeMark() {
		// Reads the mark of the first child of the request node's portal node, and setNodeMark
		// writes to that same child, so both need at least one child to be present.
		String nodeMarkKey =  _request.getNode().getPortalNode().getChildNodes().item(0).getNodeMark();
		return nodeMarkKey;
	}

	public void setNodeMark(String nodeMarkKey) {
		_request.getNode().getPortalNode().getChildNodes().item(0).setNodeMark(nodeMarkKey);
	}

	public Map getRecentlySetParameters() {
		return _recentlyParams;
	}

	public Locale getLocale() {
		return _request.getLocale();
	}


	public HttpSession getSession() {
		return  _request.getServletRequest().getSession();
	}


	public ServletRequest getServletRequest() {
		return _request.getServletRequest();
	}

	/**
		 * @see IGenericRequest#getParameterMap()
		 */
	public Map getParameterMap(){
		return _request.getServletRequest().getParameterMap();
	}

	/**
		 * @see IGenericRequest#getRequestURL()
		 */
	public StringBuffer getRequestURL(){
		return _request.getServletRequest().getRequestURL();
	}

	/**
		 * @see IGenericRequest#getAttribute(java.lang.String)
		 */
	public Object getAttribute(String key) {
		return _request.getServletRequest().getAttribute(key);
	}
	
}
