/*
 * Answers navigation queries from Web Dynpro code by building a WDGenericRequest from the current
 * Web Dynpro request and handing it to the portal navigation events helper service, which is
 * looked up once and kept in a static field. Every delegating method goes through
 * getWDNavigationRequest, which first runs initializeRequest. That step merges the protocol
 * adapter's parameters with the current task's "request_params". The merged map replaces the
 * stored parameters only when the navigation target changes or a relative navigation is asked for.
 * Each instance owns one WDGenericRequest, and newInstance hands out a fresh instance with its own
 * request.
 */
package com.torberel.portal.navigation;

import com.sap.portal.servicedefinition.IServiceInstance;
import com.sap.portal.servicedefinition.IServiceInstanceCreator;
import com.sap.portal.servicedefinition.IServiceRemoteSafe;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.tc.webdynpro.services.sal.adapter.api.WDProtocolAdapter;
import com.sap.tc.webdynpro.services.sal.um.api.WDClientUser;
import com.sap.tc.webdynpro.services.sal.um.api.WDUMException;
import com.sap.tc.webdynpro.services.task.TaskBinder;
import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WDNavigationEventsHelperService implements IWDNavigationHelperService, IService, INavigationConstants, IServiceRemoteSafe, IServiceInstanceCreator, IServiceInstance, IRuntimePersonalizationService {
    //LOG
    public static PPLogger mm_logger          = null;

    /** store current navigation request */
    private WDGenericRequest _WDNavigationRequest = null;
    /**
     * Static, so the service found by the first lookup is reused by every instance of this class.
     */
    private static NavigationEventsHelperService _navHelperService=null;
    /**
     * Filled once in the static block at the end of the class; getFeasibleRequestParameters
     * returns this set itself, so a caller that changes it changes it for every instance.
     */
    private static Set availableRequestParameters = null;

    public WDNavigationEventsHelperService() {
	    // Starts with no parameters and no user; initializeRequest fills both on first use.
	    _WDNavigationRequest = new WDGenericRequest();
    }

    public void init(IServiceContext serviceContext) {
        getLogger().trace(TracingConsts.PATH,"WDNavigationEventsHelperService.init", "Navigation Events Helper Service  - Init() ");

    }

  /** Logger used by this service */
  private PPLogger getLogger() {
      if (mm_logger == null) {
          mm_logger = new PPLogger("/Server", "com.sap.portal.navigation");
      }
      return mm_logger;
  }

    public void afterInit() {
    }

    public void configure(IServiceConfiguration serviceConfiguration) {
    }

    public void destroy() {
    }

    public void release() {
    }

    public IServiceContext getContext() {
        return null;
    }

    public String getKey() {
        // The key under which this service is registered; it differs from the key of the portal
        // helper service that this class looks up and delegates to.
        return "com.sap.portal.navigation.helperservice.wdnavigation_events_helper";
    }


    /** return a request that contains all request properties set. the request user param is initialized */
    public WDGenericRequest getWDNavigationRequest() {
    	// Runs on every call, so each delegating method works with parameters refreshed from the
    	// current Web Dynpro request.
    	initializeRequest();
    	// The dump is built only when debug tracing is on, because it walks all parameters and
    	// queries the Web Dynpro user.
    	if( getLogger().beTraced(TracingConsts.DEBUG)){
    		printCurrentRequestProps("getWDNavigationRequest", _WDNavigationRequest);
    	}
    	return _WDNavigationRequest;
    }


    private void printCurrentRequestProps(String from, WDGenericRequest navigationRequest) {
        getLogger().trace(TracingConsts.DEBUG,"printCurrentRequestProps","from " + from);
        if (_WDNavigationRequest == null){
          getLogger().trace(TracingConsts.DEBUG,"printCurrentRequestProps","_WDNavigationRequest is null!");
          return;
        }
        // check user
        IPrincipal currentUser = _WDNavigationRequest.getUser();
        IUser wdUser = null;
        try {
        wdUser = WDClientUser.getCurrentUser().getSAPUser();
        }
        catch (Exception e) {
          getLogger().traceThrowableT(TracingConsts.DEBUG, "WDNavigationEventsHelperService.ctor", e, "cannot get the WD user.");
        }
        getLogger().trace(TracingConsts.DEBUG,"printCurrentRequestProps", "wdUser:" + (wdUser == null ? "is null" : wdUser.getUniqueName() + "," + wdUser.getUniqueID()) +
        				" , requestUser:" + (currentUser == null ? "is null" : currentUser.getUniqueID()));

        try {
          // check request specific props
          Map requestParams = _WDNavigationRequest.getRequestParams();
          if (requestParams != null && requestParams.size() > 0){
            Iterator iter = requestParams.keySet().iterator();
            while (iter.hasNext()){
              String key =  (String)iter.next();
              Object value = requestParams.get(key);
              // Parameter values are String arrays; an array such as {"a","b"} is printed as
              // [a],[b], while any other value uses its toString.
              if (value != null && value instanceof String[] ){
                // print array in pretty style
                String[] values = (String[])value;
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < values.length; i++) {
                  sb.append("[" + values[i] + "]");
                  if (i+1 < values.length)
                    sb.append(",");
                }
                value = sb.toString();
              }
              getLogger().trace(TracingConsts.DEBUG,"printCurrentRequestProps" , "key:" + key + ", value:" + value);
            }
          }
        }
        catch (Exception e) {
          // Any failure while printing is traced and swallowed, so the debug dump never breaks the
          // caller.
          getLogger().traceThrowableT(TracingConsts.DEBUG, "WDNavigationEventsHelperService.ctor", e, "cannot print request params.");
        }

    }

  private NavigationEventsHelperService getNavigationHelperService(){
    if (_navHelperService == null)
		_navHelperService=(NavigationEventsHelperService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.helperservice.navigation_events_helper");
      return _navHelperService;
  }

  public IServiceInstance newInstance() {
  	// The new instance gets its own WDGenericRequest; only the helper service and the
  	// parameter-name set are shared between instances.
  	return new WDNavigationEventsHelperService();
  }

  public void releaseInstances(IServiceInstance ctxService) {


  }

  public boolean isInitiated() {
  	return true;
  }

        
  /**
   * Init the request paramaters set.
   * The request parameters are replaced only when the navigation target changed or a relative navigation is requested.
   */
  public void initializeRequest(){
    // Built fresh from the Web Dynpro adapter on every call.
    Map currentRequestParams = getRequestParameterMap();
    // getRequestParams creates an empty map when none is set, so on first use the last navigation
    // target is null and the current parameters are taken over.
    Map lastRequestParams = _WDNavigationRequest.getRequestParams();
    if (lastRequestParams == null)
      _WDNavigationRequest.setRequestParams(currentRequestParams);
    else{
      /** set only if the navigation target is changed or included in relative navigation */
      String currentNavigationTarget = getWDRequestParam(currentRequestParams, "NavigationTarget");
      String lastNavigationTarget = getWDRequestParam(lastRequestParams, "NavigationTarget");
      // Example: a stored target A and a current target A with no relative parameters keeps the
      // stored map, including values added by setParameter; a current target B replaces it; a
      // request without NavigationTarget also keeps it. Replacing goes through setRequestParams,
      // which also clears the recently set parameters and the request values.
      if (lastNavigationTarget == null || (currentNavigationTarget != null && !currentNavigationTarget.equals(lastNavigationTarget)) || isRelativeNavigation(currentRequestParams))
        _WDNavigationRequest.setRequestParams(currentRequestParams);
    }

    // A WDUMException here is only traced and leaves the user null; navigation then proceeds
    // without a user on the request.
    if (_WDNavigationRequest.getUser() == null)
    {
        IUser user = null;

        // get the SAP User from WD interface.
        try {
            user = WDClientUser.getCurrentUser().getSAPUser();
            _WDNavigationRequest.setUser(user);
        }
        catch (WDUMException e) {
            getLogger().traceThrowableT(TracingConsts.DEBUG, "WDNavigationEventsHelperService.ctor", e, "cannot get the WD user.");
        }
    }

  }

  /*get the first value of a param from its string array object*/
  private String getWDRequestParam(Map requestParam, String key){

    String result = null;
     // Values are cast to String arrays, the form setParameter stores; only the first element is
     // returned, and a missing key gives null.
     String[] requestParamsValues =  (String[])requestParam.get(key);
    if (requestParamsValues != null)
      result = requestParamsValues[0];
    return result;
 }

  /**
   * return the current context navigation node, based on the current request
   */
  public INavigationNode getCurrentContextNavNode()
  {
    // Like the delegates below, this passes the freshly initialized request to the shared helper
    // service.
    return getNavigationHelperService().getCurrentContextNavNode(getWDNavigationRequest());
  }

  public INavigationNode getCurrentNavNode()
  {
      return getNavigationHelperService().getCurrentNavNode(getWDNavigationRequest());
  }

  public INavigationNode getCurrentLaunchNavNode()
  {
	  return getNavigationHelperService().getCurrentLaunchNavNode(getWDNavigationRequest());
  }

  public NavigationNodes getNavNodesListForTarget(INavigationNode targetNode)
  {
    return getNavigationHelperService().getNavNodesListForTarget(getWDNavigationRequest(),targetNode);
  }

  public NavigationNodes getNavNodesListForTarget(INavigationNode targetNode, int pathLength)
  {
    return getNavigationHelperService().getNavNodesListForTarget(getWDNavigationRequest(),targetNode, pathLength);
  }



  public String getInternalURL(String nodeURL)
  {
    // This method and getPrefix do not build the request, so the parameters are not refreshed for
    // these calls.
    return getNavigationHelperService().getInternalURL(nodeURL);
  }

  public String getPrefix(String nodeURL)
  {
    return getNavigationHelperService().getPrefix(nodeURL);
  }


  public INavigationNode getPersonalizePortalNode()
  {
    return getNavigationHelperService().getPersonalizePortalNode(getWDNavigationRequest());
  }

  public NavigationNodes getRealInitialNodes()
  {
    return getNavigationHelperService().getRealInitialNodes(getWDNavigationRequest());
  }

  public INavigationNode getFirstNode()
  {
    return getNavigationHelperService().getFirstNode(getWDNavigationRequest());
  }

  public INavigationNode getParentNode(INavigationNode node)
  {
    return getNavigationHelperService().getParentNode(node, getWDNavigationRequest());
  }

  public List getNavNodesPathIndexesList()
  {
    return getNavigationHelperService().getNavNodesPathIndexesList(getWDNavigationRequest());
  }

  public Set getFeasibleRequestParameters() {
    return availableRequestParameters;
  }

  public Map getAdditionalRequestParameters() {
    // Holds only names set via setParameter since the last parameter replacement; it is null when
    // none were set.
    return _WDNavigationRequest.getRecentlySetParameters();
  }

	/**
	 * get the request parameter map of the WD protocol adapter, extended by the task's "request_params".
	 * @return
	 */
  private static Map getRequestParameterMap() {
  	Map map;
		// Copied into a new HashMap, so neither the merge nor later setParameter calls change the
		// adapter's own map.
		map = new HashMap(WDProtocolAdapter.getProtocolAdapter().getRequestParameterMap());

    // support dynamic request parameters added spontaneously only at run time

    Map reqParamMap = (Map)TaskBinder.getCurrentTask().getScope().get("request_params");
    // Task-scope entries are added last, so they override adapter parameters of the same name.
    if (reqParamMap != null)
      map.putAll(reqParamMap);

    return map;
  }

    public Hashtable getEnvironment() {
      return getNavigationHelperService().getEnvironment(getWDNavigationRequest());
    }

    	public boolean setRuntimeAttribute(INavigationNode node, String key, String value, int lifeCycle)
		{
    	    return getNavigationHelperService().setRuntimeAttribute(node, key, value, lifeCycle, getWDNavigationRequest());
        }


    	public String getRuntimeAttribute(INavigationNode node, String key, int lifeCycle)
		{
    	    return getNavigationHelperService().getRuntimeAttribute(node, key, lifeCycle, getWDNavigationRequest());
		}

	/**
	 * decide if the following parameters contain a relative navigation
	 * @param requestParams
	 * @return
	 */
    private boolean isRelativeNavigation(Map requestParams){
      String relativeNavBase = getWDRequestParam(requestParams, "RelativeNavBase");
      String relativeLevelsup = getWDRequestParam(requestParams, "RelativeLevelsup");
      String relativePathlist = getWDRequestParam(requestParams, "RelativePathlist");

      // Any of the three parameters with a non-empty first value counts; for example,
      // RelativeLevelsup=1 alone makes initializeRequest take the new parameters even when
      // NavigationTarget is unchanged.
      if ((relativeNavBase != null && !relativeNavBase.equals(""))
		 || (relativeLevelsup != null && !relativeLevelsup.equals(""))
		 || (relativePathlist != null && !relativePathlist.equals("")))
		 return true;
      else
      	return false;
    }

    
    /**
     * adds new navigation node (and its cotent) to the history module
     */
    public void addHisotryNode(String url, String params, String target, String context, String Title){
    	// The history service is looked up on each call, and the node is added in the context of
    	// the freshly initialized request.
    	IHistoryService hisotyService = (IHistoryService) PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.helperservice.history_service");
    	IHistoryNode histNode = hisotyService.createHistoryNode(url,params, target, context, Title);
    	hisotyService.addNavNode(histNode,getWDNavigationRequest());
    }
    
  static {
    // set of feasible navigation request parameters.
    availableRequestParameters = new HashSet();
    // Names of the supported navigation parameters, including the three relative-navigation
    // parameters that isRelativeNavigation checks.
    availableRequestParameters.add("InitialNodeFirstLevel");
    availableRequestParameters.add("NavTargetAsRoot");
    availableRequestParameters.add("NavPathUpdate");
    availableRequestParameters.add("HistoryMode");
    availableRequestParameters.add("NavigationTarget");
    availableRequestParameters.add("NavigationContext");
    availableRequestParameters.add("DynamicTitle");
    availableRequestParameters.add("NavMode");
    availableRequestParameters.add("QuickLink");
    availableRequestParameters.add("RelativeNavBase");
    availableRequestParameters.add("RelativeLevelsup");
    availableRequestParameters.add("RelativePathlist");
    availableRequestParameters.add("windowId");
    availableRequestParameters.add("DrillDownLevel");    
  }

}
