package com.torberel.portal.navigation;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.tc.webdynpro.services.sal.um.api.WDClientUser;
import com.sap.tc.webdynpro.services.sal.um.api.WDUMException;
import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * IGenericRequest for Web Dynpro callers, held in plain maps; parameter values are stored as
 * String[] as in a servlet parameter map.
 */
public class WDGenericRequest  implements IGenericRequest  {
  /** paramaters set on the request after it was initialized */
  private transient Map _recentlyParams = null;
  /** original request parameters */
  private transient Map _requestParams = null;
  /** session value object */
  private Map _sessionParams = null;
  /** (request) value object */
  private transient Map _valueParams = null;
  /** user */
  private transient IPrincipal _user = null;

  public WDGenericRequest() {

	  }
  public WDGenericRequest(Map requestParams, IPrincipal user) {
    setRequestParams(requestParams);
    setUser(user);
  }

  /**
   * Replacing the parameters also discards values set via setParameter and putValue, so they never
   * outlive the request they belong to.
   */
  public void setRequestParams(Map requestParams) {
    _requestParams = requestParams;
    _recentlyParams = null;
    _valueParams = null;
  }

  /**
   * Lazily creates empty maps so callers without a WD request still get a usable map;
   * getParameterMap does not do this and may return null.
   */
  public Map getRequestParams() {
    // support also for non (WD) valid getRequestParams() call
   if (_requestParams == null) {
      _requestParams = new HashMap();
      getValueParams();
    }
    return _requestParams;
  }

    public  Map getParameterMap(){
    	return _requestParams;
    }

    private Map getSessionParams() {
  // support also for non (WD) valid getSession() call
  if (_sessionParams == null) {
	  _sessionParams = new HashMap();
}
  return _sessionParams;
}

    private Map getValueParams() {
    // support also for non (WD) valid getValue() call
    if (_valueParams == null) {
        _valueParams = new HashMap();
    }
    return _valueParams;
}

  public void setUser(IPrincipal user){
    _user = user;
  }

  /**
   * Falls back to the current WD client user and caches it; stays null if that lookup fails.
   */
  public IPrincipal getUser(){
    if (_user != null){
            return _user;
    }
    else {
		    // fall back to the current WD client user
		    try{
		       _user = WDClientUser.getCurrentUser().getSAPUser();
		    }
		    catch (WDUMException e) {
		           getLogger().trace(TracingConsts.PATH,"WDGenericRequest.getUser", "WDUMException while getting sap user ");
		    }
    return _user;
    }
  }

  //LOG
  private static PPLogger     mm_logger              = null;

	/** Logger used by this service */
	private PPLogger getLogger(){
		if(mm_logger==null) mm_logger = new PPLogger("/Server", "com.sap.portal.navigation");
		return mm_logger;
	}

  public void putSessionValue(String key, Object value){
    getSessionParams().put(key,value);
  }
  public Object getSessionValue(String key) {
    return getSessionParams().get(key);
  }
  public void removeSessionValue(String key)
  {
    getSessionParams().remove(key);
  }

  public void putValue(String key, Object value) {
    getValueParams().put(key,value);
  }

  public Object getValue(String key) {
    return getValueParams().get(key);
  }

  /**
   * Constant placeholder mark; this request has no portal node to read one from.
   */
  public String getNodeMark() {
    return "XXX";
  }

  public void setNodeMark(String nodeMark) {
  	//nodeMark not defined for this request unlike in PortalGenericRequest
  	//In PortalGenericRequest, the nodeMark is set into the PortalNode of the Navigation event.

  }

  /**
   * Stored as a one-element array so getParameter, which reads index 0, returns it.
   */
  public void setParameter(String name, String value)
  {
    if (_recentlyParams == null)
	_recentlyParams = new HashMap();
    _recentlyParams.put(name, value);
    String[] values = new String[] {value};
    getRequestParams().put(name, values);
  }

  public String getParameter(String key) {
    String result = null;
    String[] requestParamsValues =  (String[])getRequestParams().get(key);
    // Empty arrays are treated like a missing parameter.
    if (requestParamsValues != null && requestParamsValues.length > 0)
      result = requestParamsValues[0];
    return result;
  }

  public Enumeration getParameterNames() {
    return Collections.enumeration(getRequestParams().keySet());
  }

  public String[] getParameterValues(String key)
  {
    return (String[])getRequestParams().get(key);
  }

  public Map getRecentlySetParameters() {
    return _recentlyParams;
  }

	public Locale getLocale() {
	  IUser iUser;
	  try {
		  // Uses the field directly, not getUser(), so there is no WD fallback here; without a
		  // user the default locale is used.
		  if (_user == null) return Locale.getDefault();
		  iUser = UMFactory.getUserFactory().getUser(_user.getUniqueID());
	  } catch (UMException e) {

	      return Locale.getDefault();
	  }
	  return iUser.getLocale();
	}

    /**
    * @see IGenericRequest#getRequestURL()
    */
   public StringBuffer getRequestURL(){
   	return null;
   }

/**
 * @see IGenericRequest#getAttribute(java.lang.String)
 */
public Object getAttribute(String key) {
	return null;
}


}
