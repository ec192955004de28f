/*
 * Adapts a servlet request and a user into IGenericRequest, passing parameter, attribute, locale,
 * URL and session calls straight to the wrapped request. Session helpers act on the HTTP session,
 * and value helpers act on request attributes. Parameters set through setParameter are recorded in
 * a local map that getRecentlySetParameters exposes. They are also forwarded to the wrapped
 * request when it is itself a navigation request. Node marks are not tracked.
 */
package com.torberel.portal.navigation;

import com.sap.portal.navigation.INavigationRequest;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpGenericRequest implements IGenericRequest {

    // The HttpServletRequest
    private HttpServletRequest _request = null;

    // The user object.
    private IUser _user = null;

    /**
     * Created by the first setParameter call and null until then; it holds the name-to-value pairs
     * set through this wrapper.
     */
    private Map _recentlyParams;

    public HttpGenericRequest(HttpServletRequest request, IUser user) {
        _request = request;
        _user = user;
    }

    /*------------------------------------------------------------------
     * IGenericRequest
     *------------------------------------------------------------------
     */
    /* (non-Javadoc)
     * @see com.torberel.portal.navigation.IGenericRequest#getUser()
     */
    public IPrincipal getUser() {
        // Returns the user exactly as given to the constructor, which does no null check.
        return _user;
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.navigation.IGenericRequest#putSessionValue(java.lang.String, java.lang.Object)
     */
    public void putSessionValue(String key, Object value) {
        // getSession() with no argument creates a session when none exists, so each session helper
        // here may start a new session.
        HttpSession httpSession = _request.getSession(); 
        httpSession.setAttribute(key, value);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.navigation.IGenericRequest#getSessionValue(java.lang.String)
     */
    public Object getSessionValue(String key) {
        HttpSession httpSession = _request.getSession(); 
        return httpSession.getAttribute(key);
    }


    /* (non-Javadoc)
     * @see com.torberel.portal.navigation.IGenericRequest#removeSessionValue(java.lang.String)
     */
    public void removeSessionValue(String key) {
        HttpSession httpSession = _request.getSession(); 
        httpSession.removeValue(key);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.navigation.IGenericRequest#putValue(java.lang.String, java.lang.Object)
     */
    public void putValue(String key, Object value) {
        // Request attributes last only for this request, unlike the session values above.
        _request.setAttribute(key, value);
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.navigation.IGenericRequest#getValue(java.lang.String)
     */
    public Object getValue(String key) {
        return _request.getAttribute(key);
    }
    
    /* (non-Javadoc)
     * @see com.torberel.portal.navigation.IGenericRequest#getNodeMark()
     */
    public String getNodeMark() {
        // Always null, and setNodeMark ignores its argument.
        return null;
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.navigation.IGenericRequest#setNodeMark(java.lang.String)
     */
    public void setNodeMark(String nodeMarkKey) {
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.navigation.IGenericRequest#getRecentlySetParameters()
     */
    public Map getRecentlySetParameters() {
        // Null until setParameter has been called at least once.
        return _recentlyParams;
    }

    /*------------------------------------------------------------------
     * INavigationRequest
     *------------------------------------------------------------------
     */
    /* (non-Javadoc)
     * @see com.sap.portal.navigation.INavigationRequest#getLocale()
     */
    public Locale getLocale() {
        return _request.getLocale();
    }

    /* (non-Javadoc)
     * @see com.sap.portal.navigation.INavigationRequest#getParameter(java.lang.String)
     */
    public String getParameter(String key) {
        return _request.getParameter(key);
    }

    /* (non-Javadoc)
     * @see com.sap.portal.navigation.INavigationRequest#getParameterMap()
     */
    public Map getParameterMap() {
        // The servlet parameter map holds String arrays as values, unlike the single strings that
        // setParameter records.
        return _request.getParameterMap();
    }

    /* (non-Javadoc)
     * @see com.sap.portal.navigation.INavigationRequest#getRequestURL()
     */
    public StringBuffer getRequestURL() {
        return _request.getRequestURL();
    }

    /* (non-Javadoc)
     * @see com.sap.portal.navigation.INavigationRequest#getSession()
     */
    public HttpSession getSession() {
        return _request.getSession();
    }

    /* (non-Javadoc)
     * @see com.sap.portal.navigation.INavigationRequest#getAttribute(java.lang.String)
     */
    public Object getAttribute(String key) {
        return _request.getAttribute(key);
    }

    /* (non-Javadoc)
     * @see com.sap.portal.navigation.INavigationRequest#getParameterNames()
     */
    public Enumeration getParameterNames() {
        return _request.getParameterNames();
    }

    /* (non-Javadoc)
     * @see com.sap.portal.navigation.INavigationRequest#getParameterValues(java.lang.String)
     */
    public String[] getParameterValues(String name) {
        return _request.getParameterValues(name);
    }


    /* (non-Javadoc)
     * @see com.sap.portal.navigation.INavigationRequest#setParameter(java.lang.String, java.lang.String)
     */
    public void setParameter(String name, String value) {
        if (_recentlyParams == null)
            _recentlyParams = new HashMap();
        // A repeated name overwrites the earlier value. For example, setting tab=1 and then tab=2
        // leaves tab=2.
        _recentlyParams.put(name, value);
        // A plain servlet request cannot take new parameters, so for it the value shows up only
        // through getRecentlySetParameters, not through getParameter.
        if (_request instanceof com.sap.portal.navigation.INavigationRequest)
            ((com.sap.portal.navigation.INavigationRequest)_request).setParameter(name, value);
    }

    /* (non-Javadoc)
     * @see com.sap.portal.navigation.INavigationRequest#getServletRequest()
     */
    public ServletRequest getServletRequest() {
        return _request;
    }
}
