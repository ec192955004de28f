/*
 * Implements the generic request over plain maps with no servlet or session behind it, built from
 * a parameter map, a user and a request URL supplied by the caller. Parameters are kept as single
 * strings and wrapped into one-element arrays when array views are asked for. Session values and
 * request values share one map, so a key written with putValue can be read with getSessionValue.
 * getNodeMark, getRecentlySetParameters and getAttribute return null, and the locale comes from
 * the user factory by the user's unique ID.
 */
package com.torberel.portal.navigation;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WSGenericRequest implements IGenericRequest {
	private IPrincipal m_user;
	/**
	 * Holds both session and request values, and it lasts only as long as this object.
	 */
	private Map values;
	private Map parameters;
	private StringBuffer requestUrl;

	public WSGenericRequest() {
		this.values = new HashMap();
		this.parameters = new HashMap();
	}

	public WSGenericRequest(IPrincipal i_user){
		this.m_user = i_user;
		this.values = new HashMap();
		this.parameters = new HashMap();
	}

	public WSGenericRequest(Map env){
		this.values = new HashMap();
		// The caller's map is used as is, not copied, so setParameter writes into it, and its
		// values are cast to String by getParameter and getParameterMap.
		this.parameters = env;
	}

	public WSGenericRequest(Map env, IPrincipal i_user){
		this.m_user = i_user;
		this.values = new HashMap();
		this.parameters = env;
	}

	public WSGenericRequest(Map env, IPrincipal i_user, StringBuffer reqUrl){
		this.m_user = i_user;
		this.values = new HashMap();
		this.parameters = env;
		this.requestUrl = reqUrl;
	}


	public IPrincipal getUser(){
		return m_user;
	}

	public void putSessionValue(String key, Object value){
		values.put(key,value);
	}

	public Object getSessionValue(String key) {
    	return values.get(key);
	}

	public void removeSessionValue(String key){
        values.remove(key);
	}

	public void putValue(String key, Object value) {
		values.put(key,value);
	}

	public Object getValue(String key){
		return values.get(key);
	}

	public String getNodeMark(){
		return null;
	}

	public void setNodeMark(String nodeMark) {
	}

	public Map getRecentlySetParameters(){
		return null;
	}

	public void setParameter(String key, String value){
		this.parameters.put(key,value);
	}

	public String getParameter(String name) {
	   return (String) this.parameters.get(name);
	}

	public Enumeration getParameterNames() {
		Set keys = this.parameters.keySet();
		return java.util.Collections.enumeration(keys);
	}

	/**
	 * Returns the value of the named parameter as a one-element array, or null if it is not set.
	 */
	public String[] getParameterValues(String name) {
		Object v = this.parameters.get(name);
		if (v == null) return null;
		return new String[] {(String) v};
	}


	public Locale getLocale(){
      try{
		// Looks up by the principal's unique ID; without a user the default locale is used.
		if (m_user == null) return Locale.getDefault();
		// A UMException from the lookup also falls back to the default locale.
		return UMFactory.getUserFactory().getUser(m_user.getUniqueID()).getLocale();
      }catch(UMException e){
		return Locale.getDefault();
	  }
	}

	public StringBuffer getRequestURL(){
	   return requestUrl;
	}


   public void setRequestUrl(StringBuffer requestUrl){
       this.requestUrl = requestUrl;
   }


    public Map getParameterMap(){
    	// A new map is built on each call; for example, the parameter lang=en becomes lang ->
    	// {"en"}, and changes to the result do not reach this request.
    	Map map = new HashMap();
    	for(Iterator iter=this.parameters.entrySet().iterator(); iter.hasNext();){
    		Map.Entry entry = (Map.Entry)iter.next();
    		map.put(entry.getKey(), new String[] {(String) entry.getValue()});
    	}
    	return map;
    }

/**
 * @see IGenericRequest#getAttribute(java.lang.String)
 */
public Object getAttribute(String key) {
	return null;
}
}
