package com.torberel.portal.prt.component;

import javax.servlet.http.HttpSession;

/**
 * Per-component view of the user's session; values can be stored under one of the scope constants
 * below.
 */
public interface IPortalComponentSession {
	/**
	 * Some scopes used as constants, these must be handled in implementation of this object
	 * The scope defines where the value is stored and where it can be listed after storing.
	 * <br>
	 */
	
	/**
	 * The value is stored only for that portal session
	 */
	public final static short SCOPE_UNIQUE = 0;

	/**
	 * The value is stored for every browser window in the same context and portal session
	 */
	public final static short SCOPE_CONTEXT = 1;

	/**
	 * The value is stored for every browser window in the same portal session. 
	 * The value is hidden from other components
	 */
	public final static short SCOPE_COMPONENT = 2;
	
	/**
	 * @return the HTTP session
	 */
	HttpSession getHttpSession();

	/**
	 * Stores a value for the key in the session.
	 */
	void putValue(String key, Object o);
	
	/**
	 * Scope is one of SCOPE_UNIQUE, SCOPE_CONTEXT or SCOPE_COMPONENT; the two-argument putValue
	 * names no scope.
	 */
	public void putValue(String key, Object o, short scope);

	
	Object getValue(String key);

	/**
	 * A value is found only under the scope it was stored with.
	 */
	public Object getValue(String key, short scope);

	
	void removeValue(String key);
	
	/**
	 * Removes the key only within the given scope.
	 */
	public void removeValue(String key, short scope);
}
