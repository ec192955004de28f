package com.torberel.portal.navigation;

import com.sap.engine.session.data.share.exceptions.ClassNotAcceptableException;
import com.sap.engine.session.data.share.exceptions.NullUserContextException;
import com.sap.engine.session.data.share.exceptions.TooManyElementsException;
import com.sap.portal.pcm.admin.IAdminBase;
import com.sap.portal.pcm.admin.IAttributeSet;
import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.srvUser.IServiceUserFactory;
import com.torberel.common.LoggingConsts;
import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.navigation.fpm.NavigationFpmListener;
import com.torberel.portal.pb.fpm.IFPM;
import com.torberel.portal.pb.fpm.IFPMListener;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdInternalUtils;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.notif.filtered.IFilteredObservable;
import com.torberel.portal.pcd.gl.notif.filtered.IPcdNotificationFilter;
import com.torberel.portal.pcd.gl.notif.filtered.IPcdNotificationFilterManager;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.resource.IPropertiesResource;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.service.IServiceProfile;
import com.torberel.portal.prt.session.IUserContext;
import com.torberel.portal.prt.util.DeprecatedStringUtils;
import com.torberel.portal.prt.util.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.NoSuchAttributeException;
import javax.servlet.http.HttpServletRequest;

/**
 * This service implements the interface INavigationHelperService. Its methods
 * run on a navigation event and resolve the navigation target, the launch node
 * and the context node for the request, as well as the navigation environment.
 * The resolved target can be used by the calling component to handle the
 * navigation event.<br/>
 * If the InitialNodeFirstLevel parameter is set to true, the helper service
 * drills one level below the navigation target.<br/>
 * The implementation is based primarily on the Navigation Service.
 */
public class NavigationEventsHelperService implements IService,
        INavigationConstants, INavigationHelperService {
    public static final String KEY = "com.sap.portal.navigation.helperservice.navigation_events_helper";

       /* Navigation parameter names */
    
    public static final String INVALIDATE_TRUE = "true";
    public static final String NAVIGATION_TARGET_AS_ROOT = "NavTargetAsRoot";
    public static final String NAV_PATH_UPDATE = "NavPathUpdate";
    public static final String LAUNCH_FIRST_NODE_ON_CLICK = "LaunchFirstNode";
    public static final String INITIAL_NODE_FIRST_LEVEL = "InitialNodeFirstLevel";
    public static final String DRIL_DOWN_LEVEL_PARAM = "DrillDownLevel";

    public static final String NAV_FIRST_CONTENT_NODE = "NavFirstContentNode";
    private static final char RELATIVE_PATHLIST_PREFIX = '{';
    private static final String RELATIVE_LEVELSUP_DELIMITER = ";";
    private static final char RELATIVE_PATHLIST_SUFFIX = '}';

    private static final String INVISIBLE_CASE_PARAM="com.sap.portal.navigation.detailedtree.invisibleCase";
    private static final String NAV_SESSION_KEY = "NavSessionKey";
    private static final String DYNAMIC_QUICKLINK_PREFIX = "nav/";
    private static final String FRAMEWORK_INVALIDATE = "FrameworkInvalidate";

       /* Local Cache parameters */
    private static final String LOCAL_CACHE_NAV_INITIAL_NODES = "NavInitialNodes";
    private static final String LOCAL_CACHE_REAL_INITIAL_NODES = "RealInitialNodes";
    private static final String LOCAL_CACHE_CURR_NAV_NODE = "CurrNavigationNode";
    private static final String LOCAL_CACHE_NAV_PARAM_TABLE = "NavParamTable";
    private static final String LOCAL_CACHE_IS_ANONYMOUS_USER = "IsAnonymousUser";
    private static final String LOCAL_CACHE_NODES_LIST_PATH = "NodesListPathParam";
    private static final String LOCAL_CACHE_CURR_CONTEXT_NAV_NODE = "CurrNavigationContext";
    private static final String LOCAL_CACHE_PERSONALIZE_PORTAL = "PersonalizePortalNode";
    private static final String LOCAL_CACHE_CURR_LAUNCH_NAV_NODE = "CurrLaunchNavigationNode";
        /* Param Names on request */
    public static final String EXECUTE_LOCALLY = "ExecuteLocally";
    public static final String NAV_ENVIRONMENT = "NavigationEnvironment";
    public static final String ENIRONMENT_PARAMETERS = "EnvironmentParameters";
        /* Session Param Names */
    public static String PORTAL_PLACE_WIN_ID_SESSION_VAL = "PortalPlaceWindowID";
    public static final String PORTAL_PLACE_NAVNODE_ID = "PortalPlaceNavNodeId";
    public static final String PORTAL_PLACE_NAVNODE = "PortalPlaceNavNode";
    public static final String PORTAL_PLACE_PERSONALIZE_NODE = "PortalPlacePersonalizeNode";
    public static String PORTAL_PLACE_LAST_TARGET = "PortalPlaceLastTarget";
    private static final String DESKTOP_OBJECT_URL = "com.sap.portal.desktop.url";
    private static final String DESKTOP_VIEW_ID= "com.sappportals.portal.desktop.FilterID";
    public static final String ORIGINAL_REQUEST_URI = "ORIGINAL_REQUEST_URI";
    public static final String PORTAL_ALIAS = "PortalAlias";
    private static final String DESKTOP_FILTER_PORTAL_ALIAS = "desktopFilter_PortalAlias";
    private static final String LOGOFF_COMPONENT_URL = "logoffComponentURL";
    public static final String DESKTOP_FILTER_ID = "DESKTOP_FILTER_ID"; 
    
    public static final String DSM_IS_INCLUDED_IN_POM = "DSM_INCLUDED_IN_POM";
    public static final String DSM_IS_INCLUDED_IN_RESP = "DSM_IS_INCLUDED_IN_RESP";
    IServiceContext serviceContext = null;
    private IFPMListener mm_fpmListener;

    public PPLogger mm_logger = null;
    
    /**
     * Cache of desktop URL to filter view IDs
     */
    private static Map<String, String> desktopFilterMap = Collections.synchronizedMap(new HashMap<String, String>());

    public static PPLogger mm_reporter = 
    	new PPLogger("/Server", "com.sap.portal.navigation.reporter");;
    private static final String SORT_PROPERTY_NAME = 
		"SortTypeOfInitialNodes: 1:priority 2:abc 3:priority+abc";
    private static final String SORT_COLLECTION_PROP_NAME = 
		"SortTypeOfCollection";
	private int sortType = 1;
	private static final int NONE_SORT = 0;
	private static final int SORT_PRIORITY = 1;
	private static final int ABC_SORT = 2;
	private static final int ABC_AND_SORT_PRIORITY = 3;
	private static final String NONE_VALUE = "0";
	private static final String SORT_VALUE = "1";
	private static final String ABC_SORT_VALUE = "2";
	private static final String ABC_PRIORITY_SORT_VALUE = "3";
	private static final String QUICKLINK_PART_SEP = "/";
	
	public static final String DESKTOP_FILTER_DISABLE_MODE = "0";
	
	private static final String TABSET_ID_REGULAR_EXP = "[A-Za-z_0-9:\\~\\(\\)\\-\\/\\.]+";
	private static final String NAVIGATION_TARGET_REGULAR_EXP = "[A-Za-z_0-9:\\~\\(\\)\\-\\/\\.]+";
	
	private IUser technicalUser=null;
	private IPcdNotificationFilter pcdNotificationFilter = null;
	private DesktopFilterObserver desktopFilterObserver = null;
	
    /** The internal flag to close all framework windows for a session */
    private final String CLOSE_ALL_WINDOWS = "com.sap.portal.navigation.enableCloseAllWindows";

    /** The interval to postpone until closing all framework windows */
    private final String CLOSE_ALL_WINDOWS_INTERVAL = "com.sap.portal.navigation.closeAllInterval";

    /** If the cookie for closing all windows should be secured */
    private final String CLOSE_ALL_WINDOWS_COOKIE_IS_SECURED = "com.sap.portal.navigation.enableCloseAllWindows.setCookieSecured";    
	
    /** The mandatory user language is defined as part of the property of the parameter
     *  request.mandatorylanguage */
    private static final String PROPERTY_MANDATORY_LANGUAGE = "request.mandatorylanguage";

    /** The mandatory user country code is defined as part of the property of the parameter
     *  request.mandatorycountry */
    private static final String PROPERTY_MANDATORY_COUNTRY  = "request.mandatorycountry";

	private boolean enableCloseAll;
	private long closeAllInterval;
	private final ThreadLocal<String> sessionDisplayParentOfInvisibleNode = new ThreadLocal<String>();
	
    
    /**
     * Return an instance of NavigationEventsHelper. Every Navigation event
     * handler has to get an instance of the helper and use it to get the
     * desired URL to used.
     * 
     * @return An instance of NavigationEventsHelper object to be used in
     *         an application running in the Portal environment.
     */
    public NavigationEventsHelper getNavigationEventsHelperInstance() {
        return new NavigationEventsHelper();
    }

    /**
     * Init function - taking care of any init procedure needed and instanctiate
     * the default values of all needed services and resources.
     * 
     * @param serviceContext
     *            the context of the current helper service.
     */
    public void init(IServiceContext serviceContext) {
        if (mm_logger == null)
            mm_logger = new PPLogger("/Server",
                    "com.sap.portal.navigation.services");

        mm_logger.trace(TracingConsts.PATH,
                "NavigationEventsHelperService.init",
                "Navigation Events Helper Service  - Init() ");

        this.serviceContext = serviceContext;
		String closeAllEnables = serviceContext.getServiceProfile().getProperty(CLOSE_ALL_WINDOWS);
		if ("true".equalsIgnoreCase(closeAllEnables) ||
			"yes".equalsIgnoreCase(closeAllEnables) ||
			"1".equalsIgnoreCase(closeAllEnables)) {
			enableCloseAll = true;
		} else {
			enableCloseAll = false;
		} 
		String interval = serviceContext.getServiceProfile().getProperty(CLOSE_ALL_WINDOWS_INTERVAL);
		try {
			// A missing or non-numeric interval defaults to 5000.
			long longInterval = Long.valueOf(interval).longValue();
			closeAllInterval = longInterval;
		} catch (NumberFormatException nfe) {
			closeAllInterval = 5000;
		}

    }

    /**
     * A specific part of the init. In some cases there is a need to assure that
     * all other services in the container were initialized before even
     * initializing this service.
     */
    public void afterInit() {
        IFPM fpm = (IFPM) PortalRuntime.getRuntimeResources().getService(
                "com.sap.portal.pagebuilder.utils.FPM");
        mm_fpmListener = new NavigationFpmListener(this);
        fpm.addFPMListener(mm_fpmListener);
        // The listener is registered twice, the second time with the argument 7.
        fpm.addFPMListener(mm_fpmListener, 7);
    }

    /**
     * Config function - configure all the needed parameters with each time run
     * the parameters are updated.
     * 
     * @param cc
     *            the configuration supplied to the helper service.
     */
    public void configure(IServiceConfiguration cc) {
    }

    /**
     * Destroy function. Removes the FPM listener.
     */
    public void destroy() {
        IFPM fpm = (IFPM) PortalRuntime.getRuntimeResources().getService(
                "com.sap.portal.pagebuilder.utils.FPM");
        fpm.removeFPMListener(mm_fpmListener);
    }

    /**
     * Release function.
     */
    public void release() {
    }

    /**
     * Return the IServiceContex of this service.
     */
    public IServiceContext getContext() {
        return serviceContext;
    }

    /**
     * Get the key of this service.
     */
    public String getKey() {
        return KEY;
    }

    /**
     * Return the current context navigation node. For example, in the
     * header (navigation tree) we may have 1"Scenes, 2"Document Imaging, 3"WAS
     * Runtime & Access, 4"SAP NetWeaver Portal - Modules", 5"Portal Framework"
     * where 5 is a leaf and this is the target have been clicked, then the
     * context node is "Document Imaging" - as the rootNode of the 4"SAP
     * NetWeaver Portal - Modules" which is part of the navigation target of
     * this example.
     * If the base node of the sub tree pointed in the DetailedTree is invisible,
     * then the node pointed in the Display Parent of Invisible Node, will
     * be defined as the context node.
     * 
     * @param request
     *            The request from the invoking portal component.
     * 
     * @return The current context navigation node for the invoking component.
     * If the property 'Display Parent of Hidden Node' is defined and set to 'Yes',
     * only the visible parent of the hidden node from the DTN will be used as
     * a context node.
     * 
     * @see com.torberel.portal.navigation.INavigationHelperService#getCurrentContextNavNode(com.torberel.portal.prt.component.IPortalComponentRequest)
     */
    public INavigationNode getCurrentContextNavNode(
            IPortalComponentRequest request) {
            // This keeps the session flag per thread for the duration of this call.
            sessionDisplayParentOfInvisibleNode.set(
            	(String)request.getServletRequest().getSession().getAttribute(INVISIBLE_CASE_PARAM));
            try {
                return getCurrentContextNavNode(new PortalGenericRequest(request));
            } finally {
                sessionDisplayParentOfInvisibleNode.remove();
            }
    }

    /**
     * Return the current context navigation node. For example, in the
     * header (navigation tree) we may have 1"Scenes, 2"Document Imaging, 3"WAS
     * Runtime & Access, 4"SAP NetWeaver Portal - Modules", 5"Portal Framework"
     * where 5 is a leaf and this is the target have been clicked, then the
     * context node is "Document Imaging" - as the rootNode of the 4"SAP
     * NetWeaver Portal - Modules" which is part of the navigation target of
     * this example.
     * If the base node of the sub tree pointed in the DetailedTree is invisible,
     * then the node pointed in the Display Parent of Invisible Node, will
     * be defined as the context node.
     * 
     * @param request
     *            The request from the invoking portal component.
     * 
     * @return The current context navigation node for the invoking component.
     * If the property 'Display Parent of Hidden Node' is defined and set to 'Yes',
     * only the visible parent of the hidden node from the DTN will be used as
     * a context node.
     * 
     * @see com.torberel.portal.navigation.INavigationHelperService#getCurrentContextNavNode(com.torberel.portal.prt.component.IPortalComponentRequest)
     */
    public INavigationNode getCurrentContextNavNode(IGenericRequest request) {
        INavigationNode currNode = null;
    	Hashtable environment = getEnvironment(request);
    	/** Using helper service for getting the navigation parameter values */
        int drillDownLevel = getNavIntSessionParameter(
                DRIL_DOWN_LEVEL_PARAM, request, -1);

        /* Get if there is a current node id (this is a node id) */

            Object localCacheCurrNavNode = request
                    .getValue(LOCAL_CACHE_CURR_CONTEXT_NAV_NODE);
            // A context node already resolved in this request is returned directly. Note that the
            // drill-down level and environment lookups above still run first.
            if (localCacheCurrNavNode != null
                    && localCacheCurrNavNode.toString().length() > 0) {
                return (INavigationNode) localCacheCurrNavNode;
            }
            // The window ID is remembered in the session only when the request carries one. A
            // missing ID becomes "", which selects the key without the WID suffix further down.
            String windowId = getNavSessionParameter("windowId",
                    request);
            if (windowId == null) {
                windowId = ""; //$NON-NLS-1$
            } else {
                request.putSessionValue(PORTAL_PLACE_WIN_ID_SESSION_VAL,
                        windowId);
            }

            INavigationService service = (INavigationService) PortalRuntime
                    .getRuntimeResources().getService(
                            "com.sap.portal.navigation.service.navigation");
            String currNodeId = normalizeNavigationTarget(
                    getNavSessionParameter("NavigationContext", request), getEnvironment(request));

        if (StringUtils.isEmpty(currNodeId)) {

            /* The nav path update parameter - determine if a path should be constructed */
            String navPathUpdate = getNavSessionParameter(
                    NAV_PATH_UPDATE, request);
            String navigationMode = getNavSessionParameter("NavMode",
                    request);

            /* Get the current launch navigation node */
            
                currNode = getCurrentLaunchNavNode(request);

            currNodeId = normalizeNavigationTarget(
                    getNavSessionParameter("NavigationTarget", request), 
                    getEnvironment(request));
            // NavMode "5" reuses the context node stored for this window and does not compute a
            // new one.
            if (navigationMode != null
                    && navigationMode.equals("5")) {
                currNodeId = (String) request
                        .getSessionValue(LOCAL_CACHE_CURR_CONTEXT_NAV_NODE
                                + "WID" + windowId);
                if (currNodeId != null) {
                    mm_reporter
                            .trace(
                                    TracingConsts.PATH,
                                    "NavigationEventsHelperService.getCurrentContextNavNode",
                                    "NavigationEventsHelperService.getCurrentContextNavNode: "
                                            + "navigationMode is SHOW_INPLACE_UNCHANGED_FRAMEWORK, "
                                            + "about to call to navigation service to get node for this node id {0} ",
                                    currNodeId);
                    currNode = service.getNode(getEnvironment(request), currNodeId);
                }
            }

            else if ((navPathUpdate != null && !navPathUpdate
                    .equalsIgnoreCase("true")) || drillDownLevel != -1) {
                boolean navTargetAsRoot = getNavBooleanSessionParameter(
                        NAVIGATION_TARGET_AS_ROOT, request,
                        false);
                /* If navigation target as root, then use the NavigationContext of this session */
                if (navTargetAsRoot) {
                    currNodeId = (String) request
                            .getSessionValue(LOCAL_CACHE_CURR_CONTEXT_NAV_NODE
                                    + "WID" + windowId);
                    if (currNodeId != null)
                        currNode = service.getNode(getEnvironment(request), currNodeId);
                /* If current node is invisible -> get the node of NavigationTarget and
                 * get the first visible parent.
                 */
                } else if (!_isVisible(currNode)) {
                    NavigationNodes nodesList = getNavNodesListForTarget(
                            request, currNode);
                    currNode = getFirstVisibleParent(nodesList, request);
                }
            } else {
                if (!_isVisible(currNode)) {
                    // For a hidden launch node, the default or first child of the target is tried,
                    // one level deeper when InitialNodeFirstLevel is true. It is used only if it
                    // is visible.
                    if (currNodeId != null) {
                        currNode = service.getNode(environment, currNodeId);
                        String initialNode = getNavSessionParameter(
                                INITIAL_NODE_FIRST_LEVEL, request);
                        INavigationNode defaultNode = getDefaultOrFirstNode(
                                currNode, request);
                        if ("true".equalsIgnoreCase(initialNode)) {
                            INavigationNode defaultOrFirst = getDefaultOrFirstNode(
                                    defaultNode, request);
                            if (_isVisible(defaultOrFirst)) {
                                defaultNode = defaultOrFirst;
                            }
                        }
                        if (_isVisible(defaultNode)) {
                            currNode = defaultNode;
                        }
                    } else {
                        // If no target ID is set, the launch node's parent is used. A null parent
                        // leaves the target ID unset.
                        currNode = getParentNode(currNode, request);
                        if (currNode != null) {
                            currNodeId = currNode.getName();
                        }
                    }
                } else {
                    NavigationNodes pathListNodes = (NavigationNodes) getNavNodesListForPath(
                            request, "navigation.attributes.NavigationTarget");
                    if (pathListNodes == null) {
                        currNode = null;
                    } 
                }
                if (currNode == null || !_isVisible(currNode)) {
                	 /** while processing the hidden node case try to take display parent property fron request and session (request takes precedence) */
                	String displayParentOfInvisibleNode=(String)request.getValue(INVISIBLE_CASE_PARAM);
                	if(displayParentOfInvisibleNode == null) {
                		displayParentOfInvisibleNode=(String)request.getSessionValue(INVISIBLE_CASE_PARAM);
                		if (displayParentOfInvisibleNode == null) {
                			displayParentOfInvisibleNode =sessionDisplayParentOfInvisibleNode.get(); 
                		}
                	}
                	
                	if(displayParentOfInvisibleNode == null || displayParentOfInvisibleNode.equals("false")) {
                        currNode = getNodeFromSession(request, windowId, service);
                        mm_reporter.trace(
                                TracingConsts.PATH,
                                "NavigationEventsHelperService.getCurrentContextNavNode",
                                "If 'Display Parent of Hidden Node' property is 'No' or undefined, the current context node will be the last node in session ");  
                	} else {
                        mm_reporter.trace(
                                TracingConsts.PATH,
                                "NavigationEventsHelperService.getCurrentContextNavNode",
                                "If 'Display Parent of Hidden Node' property is 'Yes' " +
                                "the current context node will be the next visible parent in the DTN of the invisible node ");
                         NavigationNodes pathListNodes = (NavigationNodes) getNavNodesListForPath(
                                 request, "navigation.attributes.NavigationTarget"); 
                         currNode = getFirstVisibleParent(pathListNodes, request);
                	}
                } 
            }
        } else {
            mm_reporter.trace(
                    TracingConsts.PATH,
                    "NavigationEventsHelperService.getCurrentContextNavNode",
                    "NavigationEventsHelperService.getCurrentContextNavNode: "
                            + "About to call to navigation service to get node for this node id {0} ",
                    currNodeId);
            currNode = service.getNode(getEnvironment(request), currNodeId);
        }

        if (currNode != null) {
            // The chosen node is replaced by its outermost type-1 page before it is stored, so the
            // session holds the name of the outer page.
            currNode = getOuterPage(request, currNode);
            String localCacheCurrContextKey = LOCAL_CACHE_CURR_CONTEXT_NAV_NODE;
            if (!windowId.equals("")) { //$NON-NLS-1$
                localCacheCurrContextKey += "WID" + windowId;
            }

            request.putSessionValue(localCacheCurrContextKey, currNode
                    .getName());

            request
                    .putValue(LOCAL_CACHE_CURR_CONTEXT_NAV_NODE, currNode);

            mm_logger.trace(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.getCurrentContextNavNode",
                    "Context Target is {0}", currNode
                            .getName());
            mm_reporter
                    .trace(
                            TracingConsts.PATH,
                            "NavigationEventsHelperService.getCurrentContextNavNode",
                            "NavigationEventsHelperService.getCurrentContextNavNode: "
                                    + "Current context navigation node is {0} ",
                            currNode.getName());
        } else {
            mm_logger.trace(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.getCurrentContextNavNode",
                    "Context Target can not be retrieved");
            mm_reporter
                    .trace(
                            TracingConsts.PATH,
                            "NavigationEventsHelperService.getCurrentContextNavNode",
                            "NavigationEventsHelperService.getCurrentContextNavNode: "
                                    + "No current context navigation node is retrieved (null node) ");
        }
        if (currNode == null) {
            currNode = getNodeFromSession(request, windowId, service);
            mm_logger.trace(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.getCurrentContextNavNode",
                    "Context was overridden from session ({0})",
                    (currNode != null) ? currNode.getName() : "null");
            mm_reporter.trace(TracingConsts.PATH,
                    "NavigationEventsHelperService.getCurrentContextNavNode",
                    "Context was overridden from session ({0})",
                    (currNode != null) ? currNode.getName() : "null");
        }

        return currNode;
    }

    private INavigationNode getOuterPage(IGenericRequest request,
			INavigationNode currNode) {
    	NavigationNodes pathListNodes = getNavNodesListForTarget(
    			request, currNode);
    	INavigationNode returnValue = currNode;
    	INavigationNode tempParentNode;
    	
    	// Only nodes of visualization type 0 or 1 are replaced by an outer page. Other types are
    	// returned unchanged.
    	if ((currNode.getVisualizationType() != TYPE_IVIEW) &&
    		(currNode.getVisualizationType() != TYPE_PAGE)) {
    		return currNode;
    	}
    	
        if (pathListNodes == null) {
        	return currNode;
        } 
        
        // The outermost node in the path with visualization type 1 wins
        for (int i=pathListNodes.size() - 1; i>= 0; i--) {
            tempParentNode = (INavigationNode)pathListNodes.get(i);
        	tempParentNode = (INavigationNode)pathListNodes.get(i);
        	if (tempParentNode.getVisualizationType() == TYPE_PAGE) {
        		returnValue = tempParentNode;
        	}
    		
		}
		return returnValue;
	}

	private INavigationNode getFirstVisibleParent(
            NavigationNodes pathListNodes, IGenericRequest request) {
        INavigationService service = (INavigationService) PortalRuntime
        .getRuntimeResources().getService(
                "com.sap.portal.navigation.service.navigation");
        int searchLevel = 1;
        int pathListNodesSize = 0;
        INavigationNode parentNode = null;
        String windowId = getNavSessionParameter("windowId",
                request);
        if (windowId == null) {
            windowId = ""; //$NON-NLS-1$
        } 
        if (pathListNodes == null) {
            return getNodeFromSession(request, windowId, service);
        } 
        pathListNodesSize = pathListNodes.size();
        // The path is walked from its last element toward the start, and the first visible node is
        // returned. If none is visible, the session or first node is used instead.
        while (pathListNodesSize >= searchLevel) {
            parentNode = (INavigationNode) pathListNodes.get(pathListNodesSize - 1);
            pathListNodesSize--;                        
            if (_isVisible(parentNode)) {
                 return parentNode;
            }
        }
    	/**
    	 * If the current node is hidden and no parent was found, the current context
    	 * node will be the last node in the session 
    	 */
    	return getNodeFromSession(request, windowId, service);        
    }

	/**
	 * The per-window key is tried first, then the key without a window ID, and then the service's
	 * first node.
	 */
	private INavigationNode getNodeFromSession(IGenericRequest request, String windowId, INavigationService service){
        INavigationNode currNode;
        String currNodeId = (String) request
        .getSessionValue(LOCAL_CACHE_CURR_CONTEXT_NAV_NODE
                + "WID" + windowId);
        if (currNodeId == null)
            currNodeId = (String) request
                    .getSessionValue(LOCAL_CACHE_CURR_CONTEXT_NAV_NODE);
        if (currNodeId != null) {
            currNode = service.getNode(getEnvironment(request), currNodeId);
        } else {
            currNode = service.getFirstNode(getEnvironment(request));
        }
		return currNode;
    }
    
    /**
     * A node counts as invisible only when the attribute equals the invisible-true value, ignoring
     * case. A read error or a missing value counts as visible.
     */
    private boolean _isVisible(INavigationNode node) {
        String invisible = null;
        try {
            invisible = (String) node
                    .getAttributeValue("navigation.attributes.invisible");
        } catch (Exception ex) {
            mm_logger
                    .traceThrowableT(
                            TracingConsts.DEBUG,
                            "NavigationEventsHelperService.getCurrentContextNavNode: "
                                    + "Cannot check attribute navigation.attributes.invisible",
                            ex);
            invisible = null;
        }
        if (invisible != null
                && invisible
                        .equalsIgnoreCase("navigation.attributes.invisible.true")) {
            return false;
        }
		return true;
	}

	/**
     * Return the current navigation node for specific request. If the wanted
     * navigation node is contained in the quick link parameter, the quick link
     * node is returned.
     * If the wanted navigation node is defined in the request, return this node.
     * Otherwise, return the first node - For 
     * example, in the header (navigation tree) navigation tree we may have 1"Scenes,
     * 2"Document Imaging, 3"WAS Runtime & Access, 4"SAP NetWeaver Portal - Modules, 
     * 5"Portal Framework" as initial nodes so in any one of these nodes is the target
     * facing this request the request will return 1"Scenes. navigation target is
     * always the current navigation node. If in the request the navigation target was
     * defined, it will be used. Otherwice, the first node (the first initial node)
     * except if the target is defined.
     * 
     * @param request
     *            The request from the invoking component.
     * 
     * @return The current navigation node for the invoking component.
     */
    public INavigationNode getCurrentNavNode(IPortalComponentRequest request) {
        return getCurrentNavNode(new PortalGenericRequest(request));
    }

    /**
     * Return the current navigation node for specific request. If the wanted
     * navigation node is contained in the quick link parameter, the quick link
     * node is returned. If the wanted navigation node is defined in the
     * request, return this node. Otherwise, return the first node - For example, in the header (navigation
     * tree) navigation tree we may have 1"Scenes, 2"Document Imaging, 3"WAS
     * Runtime & Access, 4"SAP NetWeaver Portal - Modules, 5"Portal Framework"
     * as initial nodes so in any one of these nodes is the target facing this
     * request the request will return 1"Scenes. navigation target is always the
     * current navigation node. If in the request the navigation target was
     * defined, it will be used. Otherwice, the first node (the first initial
     * node) except if the target is defined.
     * 
     * @param request
     *            The request from the invoking component.
     * 
     * @return The current navigation node for the invoking component.
     */
    public INavigationNode getCurrentNavNode(IGenericRequest request) {
        mm_logger.trace(TracingConsts.DEBUG,
                "NavigationEventsHelperService", "getCurrentNavNode Started");
        INavigationNode currNode = null;

        /* Check if this method already called in this request. If it was,
         	return the navigation node saved in the request local cache
		*/
        Object localCacheCurrNavNode = request
                .getValue(LOCAL_CACHE_CURR_NAV_NODE);
        if (localCacheCurrNavNode != null
                && localCacheCurrNavNode.toString().length() > 0) {
            currNode = (INavigationNode) localCacheCurrNavNode;
        }
        if (currNode != null) {
            if (mm_logger.beTraced(TracingConsts.DEBUG)) {
                mm_logger
                        .trace(
                                TracingConsts.DEBUG,
                                "NavigationEventsHelperService",
                                "getCurrentNavNode returning node from request:"
                                        + currNode.getName());
            }
            return currNode;
            
        }
        /* Get if there is a current node id (this is a node id) */
        INavigationService service = (INavigationService) PortalRuntime
                .getRuntimeResources().getService(
                        "com.sap.portal.navigation.service.navigation");

        /* Prior to use navigation parameter look first for quick link parameter in request */
        String quickLink = request.getParameter("QuickLink");
        Object ppNodeId = request.getSessionValue(PORTAL_PLACE_NAVNODE_ID);
        // A quick link is ignored while a portal-place node ID is present in the session.
        if (quickLink != null && quickLink.length() > 0 && ppNodeId == null) {
            
        	if(quickLink.startsWith(DYNAMIC_QUICKLINK_PREFIX)) {
        		//On case its a dynamic quick link, use different approach of treating this quick link
        		currNode = getDynamicQuickLinkNode(quickLink, request);
        	}
        	else {
                currNode = getQuickLinkNode(request, quickLink);
        	}
        	

            if (currNode != null) {
                if (mm_logger.beTraced(TracingConsts.DEBUG)) {
                    mm_logger.trace(
                            TracingConsts.DEBUG,
                            "NavigationEventsHelperService",
                            "getCurrentNavNode  node retrieved from quickLink:"
                                    + currNode.getName());                    
                }
                mm_reporter
                        .trace(
                                TracingConsts.PATH,
                                "NavigationEventsHelperService.getCurrentNavNode",
                                "NavigationEventsHelperService.getCurrentNavNode: "
                                        + "case of quick link - find for quick link {0} the following "
                                        + "navigation node {1} ",
                                DeprecatedStringUtils.escapeToHTML(quickLink), currNode.getName());
                // The node is cached before the parameter lookup so that the table builder can use
                // the quick link's launch URL or name as NavigationTarget.
                request.putValue(LOCAL_CACHE_CURR_NAV_NODE, currNode);
                /* Build the navigation parameter table now that the quick link node is cached */
                getNavSessionParameter("NavigationTarget", request);
            }
            else {
                if (mm_logger.beTraced(TracingConsts.DEBUG)) {
                    mm_logger.trace(
                            TracingConsts.DEBUG,
                            "NavigationEventsHelperService.getCurrentNavNode",
                            " unable to find the Quick Link "  + 
                            DeprecatedStringUtils.escapeToHTML(quickLink));
                }
                mm_reporter
                .trace(TracingConsts.PATH,
                		"NavigationEventsHelperService.getCurrentNavNode",
                        "NavigationEventsHelperService.getCurrentNavNode: case of quick link " +
                        "- unable to find the quick link {0}",
                        DeprecatedStringUtils.escapeToHTML(quickLink));        	
            }
            }

        String currNodeId = null;
        if (currNode == null) {
           
            /* Get the navigation target as string or from relative navigation */
            currNodeId = normalizeNavigationTarget(
                    getNavSessionParameter("NavigationTarget", request), 
                    getEnvironment(request));
            
            // Relative navigation parameters, when present, override the normalised
            // NavigationTarget.
            if (isRelativeNavigation(request)) {
                currNodeId = getNavigationTargetFromRelative(request);
            }

            /* Check if navigation target exists and retrieve the navigation 
            node from the navigation service */
            if (currNodeId != null && !currNodeId.equals("")) {
                mm_reporter
                        .trace(
                                TracingConsts.PATH,
                                "NavigationEventsHelperService.getCurrentNavNode",
                                "NavigationEventsHelperService.getCurrentNavNode: "
                                        + "About to call to navigation service to get node for this node id {0} ",
                                currNodeId);
                currNode = service.getNode(
                        getEnvironment(request), currNodeId);

            }
            /* Find the administrator navigation target as root flag - if is true do not retrieve 
            the first node for the target */
            else {
                String NavTargetAsRoot = getNavSessionParameter(
                        NAVIGATION_TARGET_AS_ROOT, request);
                // With NavTargetAsRoot=true and no target, null is returned on purpose, without
                // falling back to the first node.
                if (NavTargetAsRoot != null
                        && NavTargetAsRoot.equalsIgnoreCase("true")) {
                    mm_reporter
                            .trace(
                                    TracingConsts.DEBUG,
                                    "NavigationEventsHelperService.getCurrentNavNode",
                                    "NavigationEventsHelperService.getCurrentNavNode: "
                                            + "Curremt navigation node is null navTargetasRoot flag is true, navigation target is null");
                    mm_logger
                            .trace(
                                    TracingConsts.DEBUG,
                                    "NavigationEventsHelperService.getCurrentNavNode",
                                    "navTargetasRoot flag is true, navigation target is null.");
                    return null;
                }
                /* Find the first navigation node as current navigation node */
                currNode = getFirstNode(request);

            }

        }
        /* If there is a valid navigation node, keep it in 
        the local cache and return it */
        if (currNode != null) {
            request.putValue(LOCAL_CACHE_CURR_NAV_NODE, currNode);

            mm_logger.trace(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.getCurrentNavNode",
                    "current node return: {0}", currNode
                            .getName());
            mm_reporter
                    .trace(TracingConsts.PATH,
                            "NavigationEventsHelperService.getCurrentNavNode",
                            "NavigationEventsHelperService.getCurrentNavNode: "
                                    + "Current navigation node is {0} ", currNode
                                    .getName());

        }
        /* No valid node has been retrieved, return null */
        else {
            mm_logger.trace(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.getCurrentNavNode",
                    "No current navigation node has been retrieved");
            mm_reporter
                    .trace(
                            TracingConsts.PATH,
                            "NavigationEventsHelperService.getCurrentNavNode",
                            "NavigationEventsHelperService.getCurrentNavNode: "
                                    + "No current navigation node is retrieved (null is returned) ");

        }
        return currNode;
    }

    /**
     * Return the current launch navigation node. On most cases, when a
     * navigation event will be invoked, the navigation point will be different
     * then the one captured by the URL attached to the navigation node giving
     * this navigation event. The launch node is derived from the current
     * navigation node by applying the session default node, the folder default
     * page, the first child and the drill down level.
     * 
     * @param request
     *            The request from the invoking component.
     * 
     * @return The current launch navigation node for the invoking component.
     */
    public INavigationNode getCurrentLaunchNavNode(IPortalComponentRequest request) {
    	
        return getCurrentLaunchNavNode(new PortalGenericRequest(request));
    }

    /**
     * Return the current launch navigation node. On most cases, when a
     * navigation event will be invoked, the navigation point will be different
     * then the one captured by the URL attached to the navigation node giving
     * this navigation event. The launch node is derived from the current
     * navigation node by applying the session default node, the folder default
     * page, the first child and the drill down level.
     * 
     * @param request
     *            The request from the invoking component.
     * 
     * @return The current launch navigation node for the invoking component.
     */
    public INavigationNode getCurrentLaunchNavNode(IGenericRequest request) {
        INavigationNode currLaunchNode = null;

        /* check if this method is already called in this cycle */
        currLaunchNode = (INavigationNode) request
                .getValue(LOCAL_CACHE_CURR_LAUNCH_NAV_NODE);
        if (currLaunchNode != null) {
            return currLaunchNode;
        }
        // Order of steps: the session default node, then the folder default page, then the first
        // or default child (only if LaunchFirstNode is not "false"), then drill-down, then the
        // folder default once more for the node drill-down reached.
        currLaunchNode = getCurrentNavNode(request);

        if (currLaunchNode != null) {
        	/* Use the default node stored in the session for this node, if any */
			currLaunchNode = getDefaultFromSession(
					currLaunchNode, request);
            /*
               * If the node is a folder or a folder page, use its default node if there is any.
               */
                currLaunchNode = getDefaultPageForFolder(currLaunchNode,request);
                if (isLaunchFirstChildAllowed(request)) {

                currLaunchNode = getDefaultOrFirstNode(currLaunchNode, request);
              }

            currLaunchNode = getNodeAfterDrillDown(request, currLaunchNode);
            currLaunchNode = getDefaultPageForFolder(currLaunchNode,request);

        } else {
            mm_logger.trace(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.getCurrentLaunchNavNode",
                    "No current navigation node can be retrieved");
            mm_reporter
                    .trace(
                            TracingConsts.PATH,
                            "NavigationEventsHelperService.getCurrentLaunchNavNode",
                            "NavigationEventsHelperService.getCurrentLaunchNavNode: "
                                    + "current launched navigation node is null (no current node can be retrieved)");
            return null;
        }
        /* Put the currnt launch navigation node for further references */
        if (currLaunchNode != null) {
            request.putValue(LOCAL_CACHE_CURR_LAUNCH_NAV_NODE, currLaunchNode);
            mm_reporter
                    .trace(
                            TracingConsts.PATH,
                            "NavigationEventsHelperService.getCurrentLaunchNavNode",
                            "NavigationEventsHelperService.getCurrentLaunchNavNode: "
                                    + "Current launched navigation node is {0}", currLaunchNode.getName());
        }
        else{
            mm_reporter
            .trace(
                    TracingConsts.PATH,
                    "NavigationEventsHelperService.getCurrentLaunchNavNode",
                    "NavigationEventsHelperService.getCurrentLaunchNavNode: " +
                    		"No current launched navigation node is retrieved (null node)");
        }
                
        /* report the navigation parameters */
        reportNavigationParameters(request);

        return currLaunchNode;
    }

    private boolean isLaunchFirstChildAllowed(IGenericRequest request) {    	
        boolean launchFirstChild = getNavBooleanSessionParameter(LAUNCH_FIRST_NODE_ON_CLICK, request, true);
        return launchFirstChild;
    }

    private INavigationNode getNodeAfterDrillDown(IGenericRequest request,INavigationNode currNode) {
        int drillDownLevel = 0;
        
        //According to administrator's definition of navigation parameters.
        boolean tlnFirstLevelFromTwo = getNavBooleanSessionParameter(INITIAL_NODE_FIRST_LEVEL, request, false);
        // InitialNodeFirstLevel=true forces a depth of exactly 1 and ignores DrillDownLevel.
        if (tlnFirstLevelFromTwo) {
        	drillDownLevel = 1;
        } else {
        	// According to Application definition of navigation parameters
        	drillDownLevel = getNavIntSessionParameter(DRIL_DOWN_LEVEL_PARAM, request, drillDownLevel);
        }

        //!=0 drills in the tree and returns the last node when there is no first child.
        while (drillDownLevel-->0) {
            INavigationNode descendant = getDefaultOrFirstNode(currNode, request);
            if (descendant==currNode) {
                break;// retrun currnet node
            }
            currNode = descendant;
        }
        return currNode;
    }

    /** 
     * If the navigation node has folder visualization type (2) or is a folder
     * page entry, its default node is returned if there is one; otherwise the
     * node itself.
     * See also {@link #isFolderPageEntry(INavigationNode)}
     * 
     * @param folderNode
     * @param request
     * @return
     */
    public INavigationNode getDefaultPageForFolder(INavigationNode folderNode, IPortalComponentRequest request){
        return getDefaultPageForFolder(folderNode, new PortalGenericRequest(request));
    }


    /** 
     * If the navigation node has folder visualization type (2) or is a folder
     * page entry, its default node is returned if there is one; otherwise the
     * node itself.
     * See also {@link #isFolderPageEntry(INavigationNode)}
     * 
     * @param folderNode
     * @param request
     * @return
     */
    public INavigationNode getDefaultPageForFolder(INavigationNode folderNode, IGenericRequest request){
        Hashtable env = getEnvironment(request);
        return getDefaultPageForFolder(folderNode, env);
    }

    public INavigationNode getDefaultPageForFolder(INavigationNode folderNode, Hashtable env) {
        try {
            if (folderNode == null)
                return folderNode;
            if (folderNode.getVisualizationType() == TYPE_FOLDER
                    || isFolderPageEntry(folderNode)) {
                
                INavigationNode defaultPage = folderNode.getDefaultNode(env);
                if (defaultPage != null) {
                    folderNode = defaultPage;
                }
            }
        } catch (NamingException ne) {
            mm_logger.traceThrowableT(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.getDefaultPageForFolder.",
                    ne);
        }

        return folderNode;
    }

    /**
     * return true for a node that is marked as leaf
     * (attribute com.sap.portal.navigation.IsLeaf).
     * 
     * @param node
     * @return
     */
    public boolean isFolderPageEntry(INavigationNode node){
        boolean isLeaf = isLeafAttribute(node);
        return isLeaf;
    }

    /**
     * The default node is preferred, then the first child, then the node itself. A naming error
     * returns null.
     */
    private INavigationNode getDefaultOrFirstNode(INavigationNode node,IGenericRequest requset){

        	try {
                Hashtable env = getEnvironment(requset);
                INavigationNode retNode = node.getDefaultNode(env);
                if (retNode == null) {
                    retNode = node.getFirstChild(env);
                }
                if (retNode == null) {
                    return node;
                }
				return retNode;
			} catch (NamingException ne) {
	            mm_logger.traceThrowableT(TracingConsts.DEBUG,
	                    "NavigationEventsHelperService.getDefaultOrFirstNode.",
	                    ne);
	            return null;
			}
		}
    
    /** check if node is leaf
     * with attribute: com.sap.portal.navigation.IsLeaf
     * @param currNode
     * @return
     */
    private boolean isLeafAttribute(INavigationNode currNode) {
        boolean isLeafAttribute = false;
        try {
			Boolean isLeafAttributeBol = (Boolean)currNode.getAttributeValue("com.sap.portal.navigation.IsLeaf");
			if (isLeafAttributeBol != null) {
			    isLeafAttribute = isLeafAttributeBol.booleanValue();
			}
        }
        catch (NoSuchAttributeException ex) {/*ignore*/}
        return isLeafAttribute;
    }

    /**
     * Return the collection of navigation nodes for the specific or current
     * navigation target. In the navigation header, the navNodesList will
     * contain the nodes which the navigation is build from - Current Target =
     * Root Node / 1st Sub Node / 2nd Sub Node etc. where the target must have
     * exist.
     * 
     * @param request
     *            The request from the enforcemant obpject.
     * @param navParamType, if its value is "navigation.attributes.NavigationContext",
     * the context node is used for creating the collection; otherwise the
     * navigation target is used.
     * 
     * @return The collection of navigation nodes from the top Node to
     *         navigation targeted node.
     */
    public List getNavNodesListForPath(IPortalComponentRequest request, String navParamType) {
    	
    	return getNavNodesListForPath(new PortalGenericRequest(request), navParamType);
    	
    }

    /**
     * Return the collection of navigation nodes for the specific or current
     * navigation target. In the navigation header, the navNodesList will
     * contain the nodes which the navigation is build from - Current Target =
     * Root Node / 1st Sub Node / 2nd Sub Node etc. where the target must have
     * exist.
     * 
     * @param request
     *            The request from the enforcemant objectw.
     * @param navParamType, if its value is "navigation.attributes.NavigationContext",
     * the context node is used for creating the collection; otherwise the
     * navigation target is used.
     * 
     * @return The collection of navigation nodes from the top Node to
     *         navigation targeted node.
     */
    public List getNavNodesListForPath(IGenericRequest request, String navParamType) {

        INavigationNode targetNode = null;
        
        if (navParamType.equalsIgnoreCase("navigation.attributes.NavigationContext"))
            targetNode = getCurrentContextNavNode(request);
        else
        	targetNode = getCurrentNavNode(request);

        if (targetNode == null) {
            mm_logger.trace(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.getNavNodesListForPath",
                    "Valid Navigation target could not be retrieved, list for path generation terminated");
            return null;
        }
            
        /* get the first navigation node from merged node */
        targetNode = getFirstNavNodeFromMerged(request, targetNode);
        
        /* The real navigation nodes list is retrieved only in getNavNodesListForTarget */

    	NavigationNodes nodesList = getNavNodesListForTarget(request,targetNode);
					
		return nodesList;
    }

    /**
     * Return the collection of navigation nodes for the specific or current
     * navigation target. In the navigation header, the navNodesList will
     * contain the nodes which the navigation is build from - Current Target =
     * Root Node / 1st Sub Node / 2nd Sub Node etc. where the target must have
     * exist.
     * 
     * @param request
     *            The request from the enforcemant objectw.
     * @param targetNode The navigation node for which we want the path
     * 
     * @return The collection of navigation nodes from the top Node to the
     *         targetNode.
     */
    public NavigationNodes getNavNodesListForTarget(IPortalComponentRequest request, 
    		INavigationNode targetNode) {
    	return getNavNodesListForTarget(new PortalGenericRequest(request), targetNode);
    }

    /**
     * Return the collection of navigation nodes for the specific or current
     * navigation target. In the navigation header, the navNodesList will
     * contain the nodes which the navigation is build from - Current Target =
     * Root Node / 1st Sub Node / 2nd Sub Node etc. where the target must have
     * exist.
     * 
     * @param request
     *            The request from the enforcemant objectw.
     * @param targetNode The navigation node for which we want the path
     * 
     * @return The collection of navigation nodes from the top Node to the
     *         targetNode.
     */
    public NavigationNodes getNavNodesListForTarget(IGenericRequest request, 
    		INavigationNode targetNode) {
        /* get the first navigation node from merged node */
        targetNode = getFirstNavNodeFromMerged(request, targetNode);
        
        if (targetNode == null){
			return null;
		}
		
		NavigationNodes nodesList = null;
		// Results are cached per request under a key that includes the resolved target name, so
		// different targets do not share a path.
		nodesList = (NavigationNodes) request.getValue(LOCAL_CACHE_NODES_LIST_PATH
                + targetNode.getName());
        if (nodesList == null) {
        	nodesList = new NavigationNodes();
        
			Object service = PortalRuntime.getRuntimeResources().getService(
			"com.sap.portal.navigation.service.navigation");
	
			INavigationNamingHandler namingHandler = (INavigationNamingHandler) service;
			INavigationService navService = (INavigationService) service;
			
			NavigationNodes initialNodes = null;
			try {
				String ppSessionNavNodeObjId = (String) request.getSessionValue(
				        PORTAL_PLACE_NAVNODE_ID);
				if ((ppSessionNavNodeObjId != null) && !ppSessionNavNodeObjId.equals(""))
					// we are in personalize portal
				{
					INavigationNode personalizeNode = getPersonalizePortalNode(request);
					
					// need to load all nodes to have all initial nodes, not only under Personalie node
					if (personalizeNode != null) {
						//then take all Initial modes
						if (targetNode.getName().indexOf(personalizeNode.getName()) >= 0) {
	                        // getAllNodes is switched on only for this lookup of all initial nodes
	                        // when the target lies under the personalize node. It is set back to
	                        // "false", not removed. If getInitialNodes throws, the flag stays
	                        // "true" in the cached environment.
	                        getEnvironment(request).put("getAllNodes","true");
	                        initialNodes = navService.getInitialNodes(
	                        		getEnvironment(request));
							getEnvironment(request).put("getAllNodes","false");
						}else{
			        	initialNodes = getInitialNodes(request);
						}            
					} else {
					 initialNodes = getInitialNodes(request);
					}
					
				} else {
					initialNodes = getInitialNodes(request);
				}
			} catch (NamingException ne) {
				mm_logger.traceThrowableT(TracingConsts.DEBUG,
				        "NavigationEventsHelperService.getNavNodesListForPath: Fail to retrieve the initial nodes", ne);
				return null;
			}
	
	        Vector navNodesNames = new Vector();
	        INavigationNode initialNode = getInitialWrapperNode(initialNodes,targetNode);
	
	        if (initialNode == null) {
	            mm_logger.trace(TracingConsts.DEBUG,
	                                            "NavigationEventsHelperService.getNavNodesListForPath",
	                                            "No suitable initial node can be found. Navigation target is not under entry point.");
	
	            return null;
	        }
	
	        String nodeName = null;
	
	        try {
	            // The path list starts with the initial node. If that node already contains the
	            // target, the list has only that one element.
	            nodesList.add(0, initialNode);
	
	            if (initialNode.contains(targetNode)) {
	                return nodesList;
	            }
	
	            nodesList.add(1, targetNode);
	            nodeName = targetNode.getName();
	
	            nodeName = namingHandler.getNavNodeParentName(getEnvironment(request), nodeName);
	
	            // Parent names are collected upward until a name the initial node contains is
	            // reached. A null parent ends the walk as well.
	            while (nodeName != null && !initialNode.contains(nodeName)) {
	                navNodesNames.add(nodeName);
	
	                nodeName = namingHandler.getNavNodeParentName(getEnvironment(request), nodeName);
	            }
	            Hashtable env = getEnvironment(request);
	            // DO_NOT_REDIRECT stays in the cached request environment after this call.
	            env.put("DO_NOT_REDIRECT", "");
	            NavigationNodes internalNodes = navService
	                    .getNodes(env, navNodesNames, false);
	
	            if (internalNodes != null && internalNodes.size() > 0) {
	                Iterator internalIterator = internalNodes.iterator();
	                INavigationNode newNode = null;
	                while (internalIterator.hasNext()) {
	                    newNode = (INavigationNode) internalIterator
	                            .next();
	                    // Each fetched ancestor is inserted at index 1 and pushes the earlier ones
	                    // down. The list ends as initial node, the ancestors in the order they are
	                    // inserted, and then the target last.
	                    nodesList.add(1, newNode);
	                }
	            }
	        } catch (NamingException ne) {
	            mm_logger.traceThrowableT(
	                    TracingConsts.DEBUG,
	                    "NavigationEventsHelperService.getNavNodesListForPath: "
	                            + "Fail to retrieve parent URL for node " + nodeName, ne);
	            return null;
	        }
	
	            // A mergeable node in the path is replaced by the merged child of its predecessor.
	            // A failure while reading children makes the result null, and then nothing is
	            // cached.
	            updateNodesListForMerging(nodesList,request);
	            if(nodesList != null)
	            	request.putValue( LOCAL_CACHE_NODES_LIST_PATH
	                    + targetNode.getName(), nodesList);
				return nodesList;
		} else {
			return nodesList;
		}
		
    }

    /**
     * Return the current navigation target defined on the request.
     * 
     * @param request
     *            The request from the enforcemant objectw.
     * 
     * @return The current navigation node defined in the reqyuest.
     */
    public String getNavigationTargetID(IPortalComponentRequest request) {
        return getNavigationTargetID(new PortalGenericRequest(request));
    }

    /**
     * Return the current navigation target defined on the request.
     * 
     * @param request
     *            The request from the enforcemant objectw.
     * 
     * @return The current navigation node defined in the reqyuest.
     */
    public String getNavigationTargetID(IGenericRequest request) {
    	return normalizeNavigationTarget(
			    getNavSessionParameter("NavigationTarget", request), getEnvironment(request));        
    }

    /**
     * Return the non-administrator environment for navigation target
     * evaluation.
     * 
     * @param request
     *            The request given for the Enforcement Helper
     * 
     * @return Hashtable of the enforced environment
     * 
     */
    public Hashtable getEnvironment(IPortalComponentRequest request) {
    	return getEnvironment(new PortalGenericRequest(request));    	
    }
    
    /**
     * Return the non-administrator environment for navigation target
     * evaluation.
     * 
     * @param request
     *            The request given for the Enforcement Helper
     * 
     * @return Hashtable of the enforced environment
     * 
     */
   public Hashtable getEnvironment(IGenericRequest request) {
    	
    	mm_logger.trace(TracingConsts.DEBUG,
				"NavigationEventsHelperService.getEnvironment()",
				"starting");	
  
    	INavigationZoomService zoomService = (INavigationZoomService) PortalRuntime
        .getRuntimeResources().getService(
                "com.sap.portal.navigation.helperservice.NavigationZoomService");
    	
    	INavigationService service = (INavigationService) PortalRuntime
        .getRuntimeResources().getService(
                "com.sap.portal.navigation.service.navigation");
    	
        // The environment is cached per request, but zoom state may change during a session, so
        // portal-place mode is checked again on every cached hit.
        Hashtable environment = (Hashtable) request.getValue(NAV_ENVIRONMENT);
        if (environment != null) {
            // zoom may change while session
            zoomService.checkPortalPlaceMode(request, environment,
                    service);
            return environment;
        }
        environment = new Hashtable();
        IPrincipal userContext = request.getUser();
        if (userContext != null) {
            environment.put("NavigationPrincipal", userContext);
        }
           
        /* get the navigation target */
        String navTarget = request.getParameter("NavigationTarget");
        if (navTarget != null) {
            // NavigationTarget is stored only after it maps to an original node name. A target the
            // service cannot map is left out.
            String hashedName = service.getNavigationNodeOriginalName(environment, navTarget);    
            if (hashedName != null) {
                environment.put("NavigationTarget", hashedName);
            }
        } 
        
        /* get the previous navigation target*/  
        IHistoryService histService = (IHistoryService) PortalRuntime
	        .getRuntimeResources().getService(
	                "com.sap.portal.navigation.helperservice.history_service");
	    
        String lastNavTarget = null;
        String prevNavTarget = request.getParameter("PrevNavTarget");
        String escapedPrevNavTarget = "";
        if (prevNavTarget != null) {
        	escapedPrevNavTarget = DeprecatedStringUtils.escapeToHTML(prevNavTarget);
        }
        
        mm_logger.trace(TracingConsts.DEBUG,
				"NavigationEventsHelperService.getEnv() - CLIENT",
				"prevNavTarget Target is {0}", escapedPrevNavTarget);	
        		            
      // An explicit PrevNavTarget parameter takes precedence over the history service. The history
      // falls back to the node URL when the node has no navigation target.
      if (!StringUtils.isEmpty(prevNavTarget)) {
      		lastNavTarget = prevNavTarget;
      } else {
	        IHistoryNode prevNode = histService.getRealPreviosNavNode(request);		
			
			if (prevNode != null) {				
		        
		        mm_logger.trace(TracingConsts.DEBUG,
						"NavigationEventsHelperService.getEnv() - HISTORY",
						"prevNavTarget Target is {0}", prevNode.getNodeNavTarget());
				
		        lastNavTarget = prevNode.getNodeNavTarget();
		        
		        if (lastNavTarget == null) {
		        	lastNavTarget = prevNode.getNodeUrl();
		        }
			}
		}
		if (lastNavTarget != null) {
		  	lastNavTarget = service.getNavigationNodeOriginalName(environment, lastNavTarget);
		  	
		   	if (lastNavTarget != null) {
		   		environment.put("com.sap.portal.navigation.previousNavTarget", lastNavTarget);
		   	} 
   }
   
        String navPathUpdate = request.getParameter(NAV_PATH_UPDATE);
        String initailNode = request.getParameter(INITIAL_NODE_FIRST_LEVEL);
        String executeLocally = request.getParameter (EXECUTE_LOCALLY);
        // Any one of NavPathUpdate=false, InitialNodeFirstLevel=true or ExecuteLocally=true makes
        // navigation execute locally. Matching is case-sensitive here, unlike most other flag
        // checks in this class.
        if ((navPathUpdate != null && navPathUpdate.equals("false")) 
                || (initailNode != null && initailNode.equals("true")) 
                || (executeLocally != null && executeLocally.equals("true"))) {
            environment.put(EXECUTE_LOCALLY, "true");
            mm_logger.trace(TracingConsts.DEBUG,
					"NavigationEventsHelperService.getEnv()",
					" EXECUTE_LOCALLY is true");
            
            }
            else {
            	environment.put(EXECUTE_LOCALLY, "false");
                mm_logger.trace(TracingConsts.DEBUG,
						"NavigationEventsHelperService.getEnv()",
						" EXECUTE_LOCALLY is false");
            	
            }
        /* handle internal url */
        String url = request.getParameter("url");
        if (url != null) {
            environment.put("url", url);
        }
        
        // Only request parameters named in the EnvironmentParameters profile property, separated
        // by ';', are copied. Parameters that are absent are skipped.
        HashSet paramsToEnv = getParameterToEnvironment(request); 
        // add all configuration parameters passed on to the enviroment

        Iterator iter = paramsToEnv.iterator();
        String value = null, element;
        
        while (iter.hasNext()) {
        	element = (String)iter.next();
        	value = null;
        	if (element != null) {
        		value = request.getParameter(element);
        	}
        	if (value != null) {
        		environment.put(element, value);
        	}        	
        }
        
        zoomService.checkPortalPlaceMode(request, environment,
                service);
        
        
        /* calculate the desktop view filter mode */
        String desktopFilterMode = calculateDesktopFilterMode();
        environment.put("desktopFilterMode", desktopFilterMode);
        // Filter lists are added only when the desktop filter mode is not "0".
        if (!desktopFilterMode.equals(DESKTOP_FILTER_DISABLE_MODE)) {
            addFilterViewListToEnv(request, environment);
            addExcludedFilterIdsToEnv(request, environment);
        }

            /* Get the used connectors parameter from the request or the session */
            String usedConnectorsStr = request
                    .getParameter("usedConnectors");
            if (usedConnectorsStr == null) {
                usedConnectorsStr = (String) request
                        .getSessionValue("used_connectors");
            }
            if ((usedConnectorsStr != null) && (!usedConnectorsStr.equals(""))) {
                environment.put("used_connectors",
                        usedConnectorsStr);
            }
        String tabsetId = request
				.getParameter("TabsetId");
		String tabsetIdEscaped = "";
        if (tabsetId != null) {
        	tabsetIdEscaped = DeprecatedStringUtils.escapeToHTML(tabsetId);
        }
		mm_logger.trace(TracingConsts.DEBUG,
				"NavigationEventsHelperService.getEnvironment()",
				"tabsetId = {0}", tabsetIdEscaped);
		
        // A TabsetId that fails the pattern makes validateTabsetId throw a RuntimeException, which
        // aborts building the whole environment.
        if (tabsetId != null && validateTabsetId(tabsetId)) {
			environment.put("TabsetId", tabsetId);
		}
		
		String supportPresonalizeData = request
				.getParameter("supportInitialNavNodesFilter");
		if (supportPresonalizeData == null) {
			supportPresonalizeData = (String) request
					.getSessionValue("supportInitialNavNodesFilter");
		}
		if ((supportPresonalizeData != null)
				&& (supportPresonalizeData.equalsIgnoreCase("true"))) {
			environment
					.put("supportInitialNavNodesFilter",
							supportPresonalizeData);
		}

        String ignoreTabsets = (String) request.getAttribute("com.sap.portal.navigation.ignoreTabsets");
		if (!StringUtils.isEmpty(ignoreTabsets)) {
			environment
					.put("com.sap.portal.navigation.ignoreTabsets",
							ignoreTabsets);
		}

        String origURI = (String)request.getAttribute(ORIGINAL_REQUEST_URI);
        if (origURI!= null) {
        	environment.put(ORIGINAL_REQUEST_URI, origURI);
        }
		Map requestParams = request.getParameterMap();
		if (requestParams != null) {
			environment.put("SAPPRIVATERequestParams", requestParams);
		}
        Locale local = request.getLocale();
        if (local != null) {
        	environment.put("UserLocale", local);
        }
        
        mm_logger.trace(TracingConsts.DEBUG,
				"NavigationEventsHelperService.getEnvironment()", "Finished");	
      // The environment is cached only at the end. Callers that change it afterwards, such as
      // getNavNodesListForTarget or getInitialNodes, change it for the rest of the request.
      request.putValue(NAV_ENVIRONMENT, environment);        
        
        return environment;
    }

    /**
     * Return the non-administrator environment for navigation target evaluation.
     * 
     * @param user
     *            the current user.
     * 
     * @return Hashtable of the enforced environment
     * @deprecated user getEnvironment(IPrincipal user, Map params)
     */
     @Deprecated
	public Hashtable getEnvironment(IPrincipal user) {
        Hashtable environment = new Hashtable();
        environment.put("NavigationPrincipal", user);
        return environment;
    }     
    
    /**
     * Return the non-administrator environment for navigation target evaluation.
     * 
     * @param user
     *            the current user.
     * 
     * @param params parameters added to the environment
     * 
     * @return Hashtable of the enforced environment
     * 
     */
    public Hashtable getEnvironment(IPrincipal user, Map params) {
        Hashtable environment = new Hashtable();
        environment.put("NavigationPrincipal", user);
        // add or override user parameters
        if (params != null) {
        	environment.putAll(params);            	
        }
        return environment;
    }     
    
    /**
     * @return parameterToEnvironment HashSet that contins all Parameters
     * which should be added to the environment
     */
    private HashSet getParameterToEnvironment(IGenericRequest request) {
    	HashSet parameters = new HashSet();
    	
    	IServiceProfile profile = serviceContext.getServiceProfile();
    	String params = profile.getProperty(ENIRONMENT_PARAMETERS);
    	if (params != null) {
			StringTokenizer token = new StringTokenizer(params,
					        ";");

			while (token.hasMoreTokens()) {
			    parameters.add(token.nextToken());
			}
    		
    	}
    	return parameters;
    }
    
    /**
     * Return the current navigation parameter defined in the request.
     * Note: Names of Navigation Parameters are defined in final interface of this service.
     * For exact use of these parameter please read documentation.
     * Note: it is better to use request.getValue(paramName) in the application and than read this paramether from 
     * request for higher performance.
     * 
     * @param paramName The name of the parameter searched.
     * @param request
     *            The request from the enforcemant object.
     * 
     * @return The current navigation parameter with the name of paramName in
     *         the reqyuest.
     */
    public String getNavSessionParameter(String paramName,
            IPortalComponentRequest request) {
        return getNavSessionParameter(paramName, new PortalGenericRequest(request));
    }

    /**
     * Return the current navigation parameter as int defined in the request.
     * Note: Names of Navigation Parameters are defined in final interface of this service.
     * For exact use of these parameter please read documentation.
     * Note: it is better to use request.getValue(paramName) in the application and than read this paramether from 
     * request for higher performance.
     * 
     * @param paramName The name of the parameter searched.
     * @param defaultValue Default value to be returned when setting is not found.
     * @param request
     *            The request from the enforcemant object.
     * 
     * @return The current navigation parameter with the name of paramName in
     *         the request.
     */
    public int getNavIntSessionParameter(String paramName, IGenericRequest request, int defaultValue) {
        int retValue = defaultValue;
        String paramNameStr = getNavSessionParameter(paramName, request);
        if(paramNameStr!=null){
            try{
                 retValue = Integer.valueOf(paramNameStr).intValue();
            }
            catch(NumberFormatException nfe){ /*ignore*/ }
        }
        return retValue;
    }

    /**
     * Return the current navigation parameter as booleanant defined in the request.
     * Note: Names of Navigation Parameters are defined in final interface of this service.
     * For exact use of these parameter please read documentation.
     * Note: it is better to use request.getValue(paramName) in the application and than read this paramether from 
     * request for higher performance.
     * 
     * @param paramName The name of the parameter searched.
     * @param defaultValue Default value to be returned when setting is not found.
     * @param request
     *            The request from the enforcemant object.
     * 
     * @return The current navigation parameter with the name of paramName in
     *         the request.
     */
    public boolean getNavBooleanSessionParameter(String paramName, IGenericRequest request, boolean defaultValue) {
        boolean retValue = defaultValue;
        String paramNameStr = getNavSessionParameter(paramName, request);
        // Only the spelling of the opposite of the default flips the result, case-insensitively.
        // With a default of true, only "false" gives false, and values such as "no" or "0" leave
        // the default in place.
        if(paramNameStr!= null && paramNameStr.equalsIgnoreCase((new Boolean(!defaultValue)).toString())){
            retValue = !defaultValue;
        }
        return retValue;
    }
    
    /**
     * Return the current navigation parameter defined in the request.
     * Note: Names of Navigation Parameters are defined in final interface of this service.
     * For exact use of these parameter please read documentation.
     * Note: it is better to use request.getValue(paramName) in the application and than read this paramether from 
     * request for higher performance.
     * 
     * @param paramName The name of the parameter searched.
     * @param request
     *            The request from the enforcemant object.
     * 
     * @return The current navigation parameter with the name of paramName in
     *         the request.
     */
    public String getNavSessionParameter(String paramName, IGenericRequest request) {
        /* Check if session invalidation is needed, this will happen if after
         the secondary service that registers the navigation session
         is already triggered.
         */
        boolean retVal = isInvalidateSession(request);
        // The check is repeated inside the lock so that two concurrent requests of one session do
        // not both drop the parameter map. The lock is on the service instance, so it serialises
        // every session that reaches this point.
        if (retVal) {
            synchronized (this) {
                if (isInvalidateSession(request)) {
                    request.removeSessionValue(NAV_SESSION_KEY);
                    setInvalidateNavSession(false, request);
                }
            }
        }

        String paramVal = null;
        Hashtable paramTable = (Hashtable) request.getValue(LOCAL_CACHE_NAV_PARAM_TABLE);
        
        /* If parameters are not found in request cache, look if we have mandatory target on the request */
        if (paramTable == null) {

            String manadatoryParam = normalizeNavigationTarget(
            		request.getParameter("NavigationTarget"), getEnvironment(request));
            
            if (manadatoryParam == null && request.getParameter("QuickLink")!=null) {
            	//In case we have quicklink parameter in the request we will use as a param the quick link as Navigation Target
            	INavigationNode currNode = null;
                Object localCacheCurrNavNode = request
                .getValue(LOCAL_CACHE_CURR_NAV_NODE);
                if (localCacheCurrNavNode != null
                    && localCacheCurrNavNode.toString().length() > 0) {
                    currNode = (INavigationNode) localCacheCurrNavNode;
                }
                if (currNode != null){
                	manadatoryParam = currNode.getLaunchURL();
            		if (manadatoryParam == null){
            			manadatoryParam = currNode.getName();
            		}
                }
            }

            // A relative navigation overrides both the explicit NavigationTarget and the
            // quick-link target.
            if (isRelativeNavigation(request)) {
                manadatoryParam = getNavigationTargetFromRelative(request);
            }

            /* If exist load the navigation parameters to the navigation parameters table */
            String fullParamString = null;
            if (manadatoryParam != null) {
                mm_logger
                        .trace(TracingConsts.DEBUG,
                                "NavigationEventsHelperService.getNavSessionParameter",
                                "Building navigation param table from request");
                paramTable = parseRequestParams(request);
                /* Load the nav target on the navigation parameters table */
                if (request.getParameter("QuickLink")!=null 
                	&& paramTable.get("NavigationTarget") == null) {
	                INavigationNode currNode = null;
	                Object localCacheCurrNavNode = request
	                .getValue(LOCAL_CACHE_CURR_NAV_NODE);
	                if (localCacheCurrNavNode != null
	                    && localCacheCurrNavNode.toString().length() > 0) {
	                    currNode = (INavigationNode) localCacheCurrNavNode;
	                    String navTarget = currNode.getLaunchURL();
	                    if (navTarget == null)
	                        navTarget = currNode.getName();
	                    paramTable.put("NavigationTarget", navTarget);
	                    
	                }                	
                }
                // The mandatory target always overwrites whatever the quick-link branch above put
                // into the table.
                paramTable.put("NavigationTarget", manadatoryParam);

                /* Build the navigation parameters string for put this to session
                 in the (paramsName=paramValue/*&) format */
                fullParamString = getQueryString(request);

                if (fullParamString == null) {
                    mm_logger
                            .trace(TracingConsts.DEBUG,
                                    "NavigationEventsHelperService.getNavSessionParameter",
                                    "Parameter String on the request is null. This can be a normal behavior but can also" +
                                    " cause some unexpected behavior");
                    fullParamString = "";
                }

                // The full string is stored in the session so that follow-up requests without a
                // target can rebuild the table through the node mark.
                if (fullParamString.indexOf("NavigationTarget") == -1) // we have no target
                {
                    // the target is already in manadatoryParam, so this is the one to use
                    fullParamString = "NavigationTarget" + "="
                            + manadatoryParam + "&" + fullParamString;
                }

                // Decode the parameter string
				try {
					// Decoding happens after the target is prepended, so the stored string holds
					// decoded values. Any '&' inside a decoded value would split it when the
					// string is parsed again.
					fullParamString = URLDecoder.decode(fullParamString);
				} catch (IllegalArgumentException e) {
					mm_logger
							.traceThrowableT(
									TracingConsts.DEBUG,
									"NavigationEventsHelperService.getNavSessionParameter: Decode parameter failed",
									e);
				}
                /* put the params string to the session and set the request node mark key */
                String nodeMarkKey = addParamsStringToSession(request,
                        fullParamString);
                // This clears the old node-mark entry before the new key is set as the request's
                // node mark.
                clearNavSession(request);
                request.setNodeMark(nodeMarkKey);
            }
            /* Otherwise, use the parameters map that has been built before */
            else {
                mm_logger
                        .trace(TracingConsts.DEBUG,
                                "NavigationEventsHelperService.getNavSessionParameter",
                                "Trying to build navigation param table from session");

                /* get the reequest node mark and get the params string from session */

                String nodeMarkKey = request.getNodeMark();
                if ((nodeMarkKey != null) && !nodeMarkKey.equals("")) {
                    fullParamString = getParamsStringFromSession(request, nodeMarkKey);

                    /* Build the parameters table */
                    if (fullParamString != null) {
                        paramTable = parseParamStringToTable(fullParamString);
                    }
                }

            }
            if (paramTable != null) {
                request.putValue(LOCAL_CACHE_NAV_PARAM_TABLE, paramTable);
            }
        }
        if (paramTable != null) {
            paramVal = (String) paramTable.get(paramName);
        }

        mm_logger
                .trace(TracingConsts.DEBUG,
                        "NavigationEventsHelperService.getNavSessionParameter",
                        "param retrieved: {0} = {1}", paramName, paramVal);
        
        if (paramVal!= null && paramVal.equalsIgnoreCase("null://null")){
        	paramVal = null;
        }
        if (paramVal != null){
        	// "~!~" is how an '&' inside a value is carried, so that it survives the '&'-separated
        	// session string.
        	paramVal = filterChars(paramVal,"~!~","&");
        }
        return paramVal;
    }
    
    /**
     * Return the String where every occurrence of 'del' is replaced with 'put'
     * 
     * @param str The string to be filter.
     * @param del The string to be replaced
     * @param put The string to be put instead of the str that was deleted.
     * 
     * @return The filtered string
     */
    private String filterChars(String str, String del, String put){
    	String before= "";
    	String after = "";
    	
    	int i =  str.indexOf(del);
    	if (i == -1){ //no delete is needed
    		return str;
    	}
    	// The search restarts after the inserted text, so a replacement that contains del is not
    	// replaced again. For example, "a~!~b~!~c" with del "~!~" and put "&" gives "a&b&c".
    	while (i < str.length() && i>-1){
    		before= str.substring(0,i);
    		after = str.substring(i+del.length());
    		str = before+put+after;
    		i = str.indexOf(del,i+put.length());
    	}//while
    	return str;
    }
    
    /**
     * Return all request parameters as a String where each
     * paramName=paramValue pair is separated with &.
     * 
     * @param request
     *            The request from the enforcemant object.
     * 
     * @return The request parameters String.
     */
    private String getQueryString(IGenericRequest request) {

        Enumeration paramNames = request.getParameterNames();
        StringBuffer sb = new StringBuffer();
        String name = null;
        String value = null;

        while (paramNames != null && paramNames.hasMoreElements()) {
            name = (String) paramNames.nextElement();
            value = request.getParameter(name);
            sb.append(name);
            sb.append("=");
            sb.append(value);
            if (paramNames.hasMoreElements()) {
                sb.append("&");
            }

        }
        return sb.toString();
    }
    
    /**
     * @param request
     * @param paramsString
     * @return
     */
    private String addParamsStringToSession(IGenericRequest request, String paramsString) {
        RequestParamsMap paramsMap = null;
        Object obj = request.getSessionValue(NAV_SESSION_KEY);
        try {
            paramsMap = (RequestParamsMap) obj;

        } catch (ClassCastException e) {
            mm_logger.trace(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.addParamsStringToSession",
                    "Request params Map is corrupted");

        }
        if (paramsMap == null) {
            mm_logger.trace(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.addParamsStringToSession",
                    "New Request Params Map is created");
            paramsMap = new RequestParamsMap();
            request.putSessionValue(NAV_SESSION_KEY, paramsMap);
        }
        mm_logger.trace(TracingConsts.DEBUG,
                "NavigationEventsHelperService.addParamsStringToSession",
                "New Params String is added to map: {0}", paramsString);

        String newParamStringKey = paramsMap.putRequestParams(paramsString);

        return newParamStringKey;
    }

    private void clearNavSession(IGenericRequest request) {
        String nodeMark = request.getNodeMark();
        if (nodeMark != null) {
            request.removeSessionValue(nodeMark);
        }
    }
    
    /**
     * @param request
     * @return
     */
    private String getParamsStringFromSession(IGenericRequest request, String key) {
        RequestParamsMap paramsMap = (RequestParamsMap) request.getSessionValue(NAV_SESSION_KEY);
        if (paramsMap != null) {
            String paramsString = paramsMap.getRequestParams(key);

            mm_logger
                    .trace(TracingConsts.DEBUG,
                            "NavigationEventsHelperService.getParamsStringFromSession",
                            "Params String with key: {0} has been retrieved" + "\n"
                                    + "paramsString: {1}", key, paramsString);
            return paramsString;
        }

        return null;
    }

    /**
     * Return the flag indicating if the navigation parameter table should be
     * invalidate.
     * 
     * @return true - invalidate the navigation parameter table otherwice - false
     */
    private boolean isInvalidateSession(IGenericRequest request) {
        String isInvalidate = (String) request
                .getSessionValue(FRAMEWORK_INVALIDATE);
        if (isInvalidate != null) {
            return true;
        }
        return false;
    }    
    
    private void setInvalidateNavSession(boolean isInvalidate, IGenericRequest request) {
        if (isInvalidate) {
            request.putSessionValue(FRAMEWORK_INVALIDATE, INVALIDATE_TRUE);
        }
        else {
            request.removeSessionValue(FRAMEWORK_INVALIDATE);
        }
    }

    /**
     * Invalidate the navigation session. If called the session key handling
     * will be invalidated - this will guarantee that the navigation session
     * table is written at the right point (in case of prioritized terminate of
     * the navigation at a lower priority level).
     * 
     * @param request
     *            The request from the enforcemant object.
     */
    public void invalidateNavSession(IPortalComponentRequest request) {
    	
    	invalidateNavSession(new PortalGenericRequest(request));
    }

    /**
     * Invalidate the navigation session. If called the session key handling
     * will be invalidated - this will guarantee that the navigation session
     * table is written at the right point (in case of prioritized terminate of
     * the navigation at a lower priority level).
     * 
     * @param request
     *            The request from the enforcemant object.
     */
    public void invalidateNavSession(IGenericRequest request) {
        setInvalidateNavSession(true, request);
    }

    /**
     * Create a navigation node of specific type with specific URL
     * (SampleNavigationConnector://Universal/Access).
     * 
     * @param connNode
     *            The target's connector node - the shell of the navigation
     *            target. This node will be build on the base node.
     * @param connPrefix
     *            The prefix used in the upper level to identify the navigation
     *            target.
     * @param baseNodeURL
     *            The base node URL of the navigation node to be built at. For
     *            example if we create SampleNavigationConnector: Node Universal
     *            this URL will be SampleNavigationConnector://
     * @param targetNodeURL
     *            The target node to buid under the baseNode. For example
     *            SampleNavigationConnector://Universal/Access
     * @param request
     *            The request from the enforcement object.
     * 
     * @return The navigation created with specific target and base navigation
     *         node URLs
     */
    public INavigationNode createNavigationNode(INavigationConnectorNode connNode, 
    		String connPrefix, String baseNodeURL, String targetNodeURL, 
    		IPortalComponentRequest request) {
    	
        return createNavigationNode(connNode, connPrefix, baseNodeURL, targetNodeURL, new PortalGenericRequest(request));
    }

    /**
     * Create a navigation node of specific type with specific URL
     * (SampleNavigationConnector://Universal/Access).
     * 
     * @param connNode
     *            The target's connector node - the shell of the navigation
     *            target. This node will be build on the base node.
     * @param connPrefix
     *            The prefix used in the upper level to identify the navigation
     *            target.
     * @param baseNodeURL
     *            The base node URL of the navigation node to be built at. For
     *            example if we create SampleNavigationConnector: Node Universal
     *            this URL will be SampleNavigationConnector://
     * @param targetNodeURL
     *            The target node to buid under the baseNode. For example
     *            SampleNavigationConnector://Universal/Access
     * @param request
     *            The request from the enforcement object.
     * 
     * @return The navigation created with specific target and base navigation
     *         node URLs
     */
    public INavigationNode createNavigationNode(INavigationConnectorNode connNode,
    		String connPrefix, String baseNodeURL, String targetNodeURL, IGenericRequest request) {
        
        INavigationNamingHandler namingHandler = (INavigationNamingHandler) PortalRuntime
                .getRuntimeResources().getService(
                        "com.sap.portal.navigation.service.navigation");
        INavigationNode node = null;
        try {

            Hashtable env = getEnvironment(request);
            String nodeName = null;
            if (baseNodeURL.startsWith(connPrefix)) {
                nodeName = namingHandler.getNavNodeChildName(env, baseNodeURL,
                        targetNodeURL);
            } else {
                nodeName = namingHandler.composeName(env, connPrefix,
                        baseNodeURL, 0, new String[] { targetNodeURL });
            }
            node = namingHandler.createNavigationNode(connNode, connPrefix,
                    nodeName, env);
            return node;
        } catch (NamingException ne) {
            mm_logger.traceThrowableT(
                    TracingConsts.DEBUG,
                    "NavigationEventsHelperService.createNavigationNode: "
                            + "Fail to create URL for node " + baseNodeURL + "/"
                            + targetNodeURL, ne);
            return null;
        }

    }

    /**
     * Return the connector internal URL according to the node URL
     * 
     * @param nodeURL
     *            The URL of the connector in the format PREFIX:url.
     * 
     * @return internal URL : url
     */
    public String getInternalURL(String nodeURL) {
    	
    	if (nodeURL.startsWith("merge(")) {
    		int mergeSeperator = nodeURL.indexOf("|");
    		// use only the first merged node
    		nodeURL = nodeURL.substring("merge(".length(), mergeSeperator);
    	}
    	
    	int separatorIndex = nodeURL
                .indexOf("://");
        if (separatorIndex != -1) {
            return nodeURL
                    .substring(separatorIndex + "://".length());
        }
        separatorIndex = nodeURL
                .indexOf(":");
        if (separatorIndex != -1) {
            return nodeURL.substring(separatorIndex
                    + ":".length());
        }
        return nodeURL;
    }

    /**
     * Return the connector prefix according to the node URL
     * 
     * @param nodeURL
     *            The URL of the connector in the format PREFIX:url.
     * 
     * @return prefix : PREFIX
     */
    public String getPrefix(String nodeURL) {
        int separatorIndex = nodeURL
                .indexOf("://");
        if (separatorIndex == -1) {
            separatorIndex = nodeURL
                    .indexOf(":");
        }
        if (separatorIndex != -1) {
            return nodeURL.substring(0, separatorIndex);
        }
        return null;
    }

    /**
     * Return the personalize portal node according to the portal place ID
     * indication The portal place IS is the one which identifies the
     * portal-place behavior.
     * 
     * @param request
     *            The request from the helper service object.
     * 
     * @return The personalize portal node, if there is one for unique personalize node
     */
    public INavigationNode getPersonalizePortalNode(IPortalComponentRequest request) {
        return getPersonalizePortalNode(new PortalGenericRequest(request));
    }
    
    /**
     * Return the personalize portal node according to the portal place ID
     * indication The portal place IS is the one which identifies the
     * portal-place behavior.
     * 
     * @param request
     *            The request from the helper service object.
     * 
     * @return The personalize portal node, if there is one for unique personalize node
     */
    public INavigationNode getPersonalizePortalNode(IGenericRequest request) {

        INavigationNode personalizeNode = (INavigationNode) request
                .getValue(LOCAL_CACHE_PERSONALIZE_PORTAL);

        INavigationService navService = (INavigationService) PortalRuntime
                .getRuntimeResources().getService(
                        "com.sap.portal.navigation.service.navigation");

        // The lookup order is the node in this request, then the node name stored in the session
        // (returned directly only when a portal-place ID is set), and then a scan of all initial
        // nodes, ignoring tabsets, for the PORTAL_PERSONALIZATION merge ID.
        if (personalizeNode == null) {

            String personalizeNodeName = (String) request
                    .getSessionValue(PORTAL_PLACE_PERSONALIZE_NODE);
            if (personalizeNodeName != null) {
                personalizeNode = navService.getNode(
                        getEnvironment(request), personalizeNodeName);
            }
            String isPortalPlaceId = (String) request
                    .getSessionValue(PORTAL_PLACE_NAVNODE_ID);
            if ((isPortalPlaceId != null) &&  
                (!isPortalPlaceId.equals("")) && 
                (personalizeNode != null)) {
                return personalizeNode;
            }

            NavigationNodes initialNodes = null;
            try {
                Hashtable environment = getEnvironment(request);
				environment
						.put(
								"com.sap.portal.navigation.ignoreTabsets",
								Boolean.TRUE.toString());
				initialNodes = navService
						.getInitialNodes(environment);
				environment
						.remove("com.sap.portal.navigation.ignoreTabsets");
                
            } catch (NamingException ne) {
                mm_logger
                        .traceThrowableT(
                                TracingConsts.DEBUG,
                                "NavigationEventsHelperService.getPersonalizePortalNode: "
                                        + "Faild to load initial nodes", ne);
                return null;
            }

            Iterator it = initialNodes.iterator();
            INavigationNode tmpNode = null;
            while (it.hasNext()) {
                tmpNode = (INavigationNode) it.next();
                if (tmpNode != null) {
                	if (tmpNode.isMergible()) {
	                    String mergeID = tmpNode.getMergeID();
	                    if (mergeID != null && mergeID.equals("PORTAL_PERSONALIZATION")) {
	                        personalizeNode = tmpNode;
	                        request.putValue(LOCAL_CACHE_PERSONALIZE_PORTAL, personalizeNode);
	                        request.putSessionValue(PORTAL_PLACE_PERSONALIZE_NODE, 
	                                personalizeNode.getName());
	
	                        break;
	                    }
                	}
                }
            }
            if (personalizeNode == null) {
                mm_logger
                        .trace(TracingConsts.DEBUG,
                                "NavigationEventsHelperService.getPersonalizePortalNode",
                                "Personalize Portal Node cannot be found. Check the merge Id of your personlize portal node.");
            }
        }
        return personalizeNode;
    }

    /**
     * Return the real initial node collection excluding the mergable personalize
     * node if any exists.
     * 
     * @param request
     *            The request from the helper service object.
     * 
     * @return The collection of real initial nodes.
     */
    public NavigationNodes getRealInitialNodes(IPortalComponentRequest request) {
        return getRealInitialNodes(new PortalGenericRequest(request));
    }
    
    /**
     * Return the real initial node collection excluding the mergable personalize
     * node if any exists.
     * 
     * @param request
     *            The request from the helper service object.
     * 
     * @return The collection of real initial nodes.
     */
    public NavigationNodes getRealInitialNodes(IUser user, HttpServletRequest request) {
    	return getRealInitialNodes(new HttpGenericRequest(request, user));
    }

    /**
     * Return the real initial node collection excluding the mergable personalize
     * node if any exists.
     * 
     * @param request
     *            The request from the helper service object.
     * 
     * @return The collection of real initial nodes.
     */
    public NavigationNodes getRealInitialNodes(IGenericRequest request) {

        NavigationNodes realInitialNodes = null;

        Object navigationNodesObject = request
                .getValue(LOCAL_CACHE_REAL_INITIAL_NODES);

        if (navigationNodesObject != null
                && navigationNodesObject.toString().length() != 0) {
            realInitialNodes = (NavigationNodes) navigationNodesObject;
        } else {
            realInitialNodes = new NavigationNodes();
            NavigationNodes initialNodes = null;

            try {
                initialNodes = getInitialNodes(request);
            } catch (NamingException ne) {
                mm_logger
                        .traceThrowableT(
                                TracingConsts.DEBUG,
                                "NavigationEventsHelperService.getRealInitialNodes: "
                                        + "Faild to load initial nodes.", ne);
                return null;
            }

            Iterator it = initialNodes.iterator();
            INavigationNode tmpNode;
            while (it.hasNext()) {
                tmpNode = (INavigationNode) it.next();
                if (tmpNode.isMergible()) {
                    String mergeID = tmpNode.getMergeID();
                    if (mergeID != null && mergeID.equals("PORTAL_PERSONALIZATION")){
                        continue;
                    }
                }

                realInitialNodes.add(tmpNode);
            }
            request.putValue(LOCAL_CACHE_REAL_INITIAL_NODES, realInitialNodes);

        }
        return realInitialNodes;
    }
    
    protected NavigationNodes getInitialNodes(IGenericRequest request) throws NamingException{
        NavigationNodes initialNodes= null;
		String ignoreFilterAttr = (String)request.getAttribute("com.sap.portal.navigation.ignoreTabsets");
		boolean ignoreFilter = Boolean.valueOf(ignoreFilterAttr).booleanValue();

		// With ignoreTabsets set, the result is neither read from nor written to the request
		// cache, so it does not mix with filtered results.
		if (ignoreFilter)
		{
			Hashtable environment = getEnvironment(request);
			environment.put(
					"com.sap.portal.navigation.ignoreTabsets",
					Boolean.TRUE.toString());
			INavigationService navService = (INavigationService) PortalRuntime
					.getRuntimeResources().getService(
							"com.sap.portal.navigation.service.navigation");

			initialNodes = navService
					.getInitialNodes(environment);
			environment
					.remove("com.sap.portal.navigation.ignoreTabsets");
			return initialNodes;
		}
        Object initialNodesObj = request.getValue(LOCAL_CACHE_NAV_INITIAL_NODES);
        // An empty cached collection is treated as a cache miss and fetched again.
        if ((initialNodesObj != null && initialNodesObj.toString().length()!=0) &&
      		  (((NavigationNodes)initialNodesObj).size() != 0)) {
        	initialNodes = (NavigationNodes)initialNodesObj;
        }
        else {

            INavigationService navService = (INavigationService) PortalRuntime
                    .getRuntimeResources().getService(
                            "com.sap.portal.navigation.service.navigation");
            initialNodes = navService.getInitialNodes(getEnvironment(request));
            if (initialNodes != null)
                request.putValue(LOCAL_CACHE_NAV_INITIAL_NODES,initialNodes);
        }
        return initialNodes;
    }

    /**
     * @deprecated user getCurrentLaunchNavNode(IgenericRequest request)
     */
    @Deprecated
	public INavigationNode getCurrentLaunchNavNode(Map requestParams,
    		IPrincipal user){
    	return getCurrentLaunchNavNode(new WDGenericRequest(requestParams, user));
    }
    
    /**
     * Return the first content node: the first real initial node if it has a
     * launch URL, otherwise its first child, otherwise the first initial node
     * itself.
     * 
     * @param request
     *            The request from the helper service object.
     * 
     * @return The first navigation node.
     */
    public INavigationNode getFirstNode(IPortalComponentRequest request) {
        return getFirstNode(new PortalGenericRequest(request));
    }
    
    /**
     * Return the first content node: the first real initial node if it has a
     * launch URL, otherwise its first child, otherwise the first initial node
     * itself.
     * 
     * @param request
     *            The request from the helper service object.
     * 
     * @return The first navigation node.
     */
    public INavigationNode getFirstNode(IGenericRequest request) {
        INavigationNode firstNode = null;

        Object localCacheNode = request.getValue(NAV_FIRST_CONTENT_NODE);

        if (localCacheNode != null) {
            firstNode = (INavigationNode) localCacheNode;
        }
        try {
            if (firstNode == null) {
                NavigationNodes initialNodes = getRealInitialNodes(request);
                if (initialNodes != null && initialNodes.size() > 0) {
                    // retrieve the first initial node
                    INavigationNode firstInitialNode = (INavigationNode) initialNodes
                            .get(0);
                    if (firstInitialNode != null) {
                        // get the url of first initial node to see if the the
                        // first
                        // inintial is the first content node
                        if ((firstInitialNode.getLaunchURL() != null)
                                && !(firstInitialNode.getLaunchURL()
                                        .equals(""))) {
                            firstNode = firstInitialNode;
                        } else {
                            // In case the first initial node has no url, retrieve
                            // the child nodes of this first initial node - get the
                            // first child of this first initial node
                            NavigationNodes firstInitialChildNodes = firstInitialNode
                                    .getChildren(getEnvironment(request));

                            if (firstInitialChildNodes != null
                                    && firstInitialChildNodes.size() > 0) {
                                INavigationNode firstChildOfFirstInitialNode = (INavigationNode) firstInitialChildNodes
                                        .get(0);
                                firstNode = firstChildOfFirstInitialNode;
                            } else {
                                // Default case handling
                                firstNode = firstInitialNode;
                            }
                        }
                    }
                }
            }
            if (firstNode != null) {
                // The node is written back only when the cache already holds a value, so a first
                // computation is never cached here. This is also why isFirstNode stays false
                // unless some other code caches the node.
                if ((INavigationNode) request.getValue(NAV_FIRST_CONTENT_NODE) != null) {
                    request.putValue(NAV_FIRST_CONTENT_NODE, firstNode);
                    mm_reporter
                            .trace(
                                    TracingConsts.DEBUG,
                                    "NavigationEventsHelperService.getFirstNode",
                                    "NavigationEventsHelperService.getFirstNode: " +
                                    		"first node is {0} ", firstNode
                                            .getName());
                }
            }
            return firstNode;
        } catch (NamingException ne) {
            mm_logger.traceThrowableT(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.getFirstNode: "
                            + "No first Node can be found.", ne);
            return null;
        }
    }

    /**
     * Return the parent node of the given node
     * 
     * @param node -
     *                 The navigation node for which we want to find the parent
     * @param requestParams
     *            The request parameters.
     * @param user
     *            The current user.
     * 
     * @return The parent navigation node.
     */
    @Deprecated
    public INavigationNode getParentNode(INavigationNode node,
			Map requestParams, IPrincipal user) {
    	return getParentNode(node, new WDGenericRequest(requestParams, user));
    }
    
    /**
     * Return the parent node of the given node
     * 
     * @param node -
     *                 The navigation node for which we want to find the parent
     * @param request
     *            The request from the helper service object.
     * 
     * @return The parent navigation node.
     */
    public INavigationNode getParentNode(INavigationNode node,
			IPortalComponentRequest request) {
    	return getParentNode(node, new PortalGenericRequest(request));
    }

    /**
     * Return the parent node of the given node
     * 
     * @param node -
     *                 The navigation node for which we want to find the parent
     * @param request
     *            The request from the helper service object.
     * 
     * @return The parent navigation node.
     */
    public INavigationNode getParentNode(INavigationNode node,
			IGenericRequest request) {
        Object svc = PortalRuntime.getRuntimeResources().getService(
                "com.sap.portal.navigation.service.navigation");
        INavigationNamingHandler namingHandler = (INavigationNamingHandler)svc;
        INavigationService navigationService = (INavigationService)svc;
        String parentName = null;
        Hashtable env = getEnvironment(request);
        try {
            parentName = namingHandler.getNavNodeParentName(env, node.getName());
        } catch (NamingException ne) {
            mm_logger.traceThrowableT(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.getParentNode: "
                            + "No parent Node can be foun.", ne);
            return null;
        }
        if (parentName != null) {
            return navigationService.getNode(env, parentName);
        }
        return null;
    }

    /**
     * Return a flag indicating if a first content node is cached in the
     * current request.
     * 
     * @param request
     *            The request from the helper service object.
     * 
     * @return true - if a first content node is cached, otherwise false.
     */
    public boolean isFirstNode(IPortalComponentRequest request) {
    	return isFirstNode(new PortalGenericRequest(request));
    }

    /**
     * Return a flag indicating if a first content node is cached in the
     * current request.
     * 
     * @param request
     *            The request from the helper service object.
     * 
     * @return true - if a first content node is cached, otherwise false.
     */
    public boolean isFirstNode(IGenericRequest request) {
        INavigationNode firstNode = (INavigationNode) request
                .getValue(NAV_FIRST_CONTENT_NODE);
        if (firstNode == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Return a flag indicating if the current navigation node is of
     * leaf type.
     * 
     * @param node
     * 
     * @return true - if the node visualization type is 0 or 1.
     */
    public boolean isLeafNode(INavigationNode node) {
        if ((node.getVisualizationType() == TYPE_IVIEW) ||
        		(node.getVisualizationType() == TYPE_PAGE)) {
            return true;
        }
        return false;
    }

    /**
     * Check if the parameter of the relative path exists - should we use this
     * relative path instead of the direct navigation target.
     * 
     * @param request
     * @return
     */
    private boolean isRelativeNavigation(IGenericRequest request) {

        String relativeNavBase = request
                .getParameter("RelativeNavBase");
        String relativeLevelsup = request
                .getParameter("RelativeLevelsup");
        String relativePathlist = request
                .getParameter("RelativePathlist");

        if ((relativeNavBase != null && !relativeNavBase.equals(""))
                || (relativeLevelsup != null && !relativeLevelsup.equals(""))
                || (relativePathlist != null && !relativePathlist.equals(""))) {
            return true;
        }
        return false;
    }

    /**
     * Return the navigation target from the relative navigation parameter.
     * 
     * @param request
     * @return The navigation target as a relative navigation parameters.
     */
    private String getNavigationTargetFromRelative(IGenericRequest request) {

        String relativeNavBase = request
                .getParameter("RelativeNavBase");
        String relativeLevelsup = request
                .getParameter("RelativeLevelsup");
        String relativePathlist = request
                .getParameter("RelativePathlist");

        if (relativeLevelsup == null) {
            relativeLevelsup = "0";
            mm_logger
                    .trace(TracingConsts.DEBUG,
                            "NavigationEventsHelperService.getNavigationTargetFromRelative",
                            "No Number of levels up for Relative resolving has been set");
        }

        Object service = PortalRuntime.getRuntimeResources().getService(
                "com.sap.portal.navigation.service.navigation");

        INavigationNamingHandler namingHandler = (INavigationNamingHandler) service;

        String[] list = null;
        Vector tmpPathList = new Vector();
        if (relativePathlist != null) {
            relativePathlist = com.sap.security.core.server.csi.util.StringUtils
                    .urlDecode(relativePathlist.trim());
        }
        // The path list is used only when it is wrapped in braces. For example, "{a;b}" gives [a,
        // b]. Any other form is ignored.
        if (relativePathlist != null
                && !relativePathlist.equals("")
                && relativePathlist.charAt(0) == RELATIVE_PATHLIST_PREFIX
                && relativePathlist.charAt(relativePathlist.length() - 1) == RELATIVE_PATHLIST_SUFFIX) {
            relativePathlist = relativePathlist.substring(1,
                    relativePathlist.length() - 1);
            StringTokenizer tokenizer = new StringTokenizer(relativePathlist,
                    RELATIVE_LEVELSUP_DELIMITER);
            while (tokenizer.hasMoreElements()) {
                tmpPathList.addElement(tokenizer.nextToken());
            }
            list = new String[tmpPathList.size()];
            for (int i = 0; i < tmpPathList.size(); i++) {
                list[i] = (String) tmpPathList.elementAt(i);
            }
        } else {
            mm_logger
                    .trace(TracingConsts.DEBUG,
                            "NavigationEventsHelperService.getNavigationTargetFromRelative",
                            "No List for Relative resolving has been set");
            relativePathlist = null;
        }

        String constructedName = null;
        try {
            // Without RelativeNavBase, the result is null even if a levels-up count or a path list
            // is set. A non-numeric levels-up value makes parseInt throw NumberFormatException,
            // which is not caught here.
            if (relativeNavBase != null)
                constructedName = namingHandler.composeName(
                        getEnvironment(request), relativeNavBase, Integer
                                .parseInt(relativeLevelsup), list);
            return constructedName;

        } catch (NamingException ne) {
            mm_logger
                    .traceThrowableT(
                            TracingConsts.DEBUG,
                            "NavigationEventsHelperService.getNavigationTargetFromRelative: Cannot compose name for relative navigation",
                            ne);
            return null;
        }

    }

    /**
     * Return the first node from the merged node.
     * 
     * @param node
     * @return The first node if the node is merged node, otherwise - the node.
     */
    private INavigationNode getFirstNavNodeFromMerged(IGenericRequest request, INavigationNode node) {
        if (node == null)
            return null;
        String nodeName = node.getName();
        Hashtable environment = getEnvironment(request);

        // A merged name has the form merge(a|b|...). Strip the prefix here; a navext( name is then
        // cut at its first ')', and any other name is cut at its first '|'.
        if (nodeName.startsWith("merge(")) {
            // navigation node merged, and there is no
            // default content for this node
            nodeName = nodeName.substring("merge(".length());
            String firstMerge = null;
            
			if (nodeName.startsWith("navext(")) {
				nodeName = nodeName.substring(0, nodeName.indexOf(")") + 1);
			} else {
            	// This assumes at least one '|' follows the prefix. Without one, indexOf returns
            	// -1 and substring throws StringIndexOutOfBoundsException.
            	int multipleIndex = nodeName.indexOf("|");
            	firstMerge = nodeName.substring(0, multipleIndex);
            	
            	// If not executing locally and the first merged node is not a gpn node,
            	// look for a gpn node among the other merged nodes; if found, execute locally
             String executeLocally = (String)environment.get(NavigationEventsHelperService.EXECUTE_LOCALLY);
             if (executeLocally != null && "false".equalsIgnoreCase(executeLocally))	{
            	 if (!firstMerge.startsWith("gpn:" ))
            	 {
                 	String otherMerged = nodeName.substring(nodeName.indexOf("|") + 1, nodeName.lastIndexOf(")"));
                 	StringTokenizer tokenizer = new StringTokenizer(otherMerged, "|");
          			while (tokenizer.hasMoreTokens()) {
          				String token = tokenizer.nextToken();
          				if (token.startsWith("gpn:"))
          				{
          					environment.put(NavigationEventsHelperService.EXECUTE_LOCALLY, "true");
          					break;
          				}
          			}
            	 }
             }

            nodeName = firstMerge;
            
            }

            INavigationService navService = (INavigationService) PortalRuntime
                    .getRuntimeResources().getService(
                            "com.sap.portal.navigation.service.navigation");
            node = navService.getNode(environment, nodeName);

        }
        return node;
    }

    /**
     * Return the path names from the merged node.
     * 
     * @param node - The merged node
     * 
     * @return List of navigation nodes names.
     */
    private List getNavNodesNamesListFromMergedNode(INavigationNode node) {
        if (node == null) {
            return null;
        }

        List nodesNameList = new ArrayList();

        String nodeName = node.getName();
        // A name splits only when it both starts with "merge(" and ends with ")". For example,
        // "merge(x|y)" gives [x, y].
        if (nodeName.startsWith("merge(") && nodeName.endsWith(")")) {
            // navigation node merged, and there is no
            // default content

            nodeName = nodeName.substring("merge(".length(), nodeName.length()
                    - ")".length());

            StringTokenizer tokenizer = new StringTokenizer(nodeName, "|");

            while (tokenizer.hasMoreTokens()) {
                nodesNameList.add(tokenizer.nextToken());
            }
        } else {
            nodesNameList.add(node.getName());
        }
        return nodesNameList;
    }

    /**
     * Replaces mergible nodes in the path with the merged child node of their
     * parent that contains them.
     * 
     * @param nodesList The collection of navigation nodes and the navigation
     *            target node path.
     * @param request
     * 
     * @return The update Navigation Node List
     */
    private NavigationNodes updateNodesListForMerging(NavigationNodes nodesList,IGenericRequest request) {

        if (nodesList == null || nodesList.size() == 0) {
            return nodesList;
        }

        Iterator iterator = null;
        INavigationNode mergedNode, parentNode, node;
        NavigationNodes childNodes;

        // Index 0 is the initial node and has no predecessor, so merging starts at 1.
        int i = 1;
        while (i < nodesList.size()) {

            node = (INavigationNode) nodesList.get(i);
            parentNode = (INavigationNode) nodesList.get(i - 1);
            if (node.isMergible()) {
                try {
                    childNodes = parentNode
                            .getChildren(getEnvironment(request));
                } catch (NamingException ne) {
                    mm_logger
                            .traceThrowableT(
                                    TracingConsts.DEBUG,
                                    "NavigationEventsHelperService.getNavigationTargetFromRelative: "
                                            + "Fail to retrieve the children nodes for "
                                            + parentNode.getName(), ne);
                    return null;
                }
                iterator = childNodes.iterator();
                while (iterator.hasNext()) {
                    mergedNode = (INavigationNode) iterator.next();
                    if (mergedNode.contains(node)) {
                        nodesList.set(i, mergedNode);
                        break;
                    }
                }
            }

            i++;
        }
        return nodesList;
    }

	/**
	 * This returns the first initial node whose names, after splitting merged ones, equal the
	 * target name or are a '/'-terminated prefix of it. For example, "a/b" matches the names
	 * "a/b", "a" and "a/", but not "ab".
	 */
	private INavigationNode getInitialWrapperNode(NavigationNodes initialNodes,INavigationNode navTarget) {
		
		boolean isExternal = false; 
		INavigationNode initialNode = null;
		Iterator iterator = null;
		String nonMergedNodeName, targetName = navTarget.getName();
		List nonMergedNodesNames;
		Iterator nameIterator;

		if (targetName.startsWith("navext(")) {
			// Target name may contain '|' seperator --- get only the first part
			isExternal = true;
		}
		
		// An external target is reduced to the text between "navext(" and the first '|'. It must
		// contain a '|', or substring throws.
		if (isExternal) {
			int start = "navext(".length();
			int end = targetName.indexOf("|");
			targetName = targetName.substring(start, end);
		}
		
		
		iterator = initialNodes.iterator();
        while (iterator.hasNext()) {
            initialNode = (INavigationNode) iterator.next();
            nonMergedNodesNames = getNavNodesNamesListFromMergedNode(initialNode);
    		nameIterator = nonMergedNodesNames.iterator(); 
			while (nameIterator.hasNext()) {
				nonMergedNodeName = (String)nameIterator.next();
				if (targetName.equals(nonMergedNodeName)) {
					return initialNode;
				}
				if (!nonMergedNodeName.endsWith("/")) {
					nonMergedNodeName = nonMergedNodeName+"/";
				}
				if (targetName.startsWith(nonMergedNodeName)) {
					return initialNode;
				}
			}
        }
        
  		return null;
	}

        /**
     * Parse parameters of parameters String (from session map) to table format
     * from the INavigationFramework request.
     * 
     * @param paramString
     *            the parameters string to be build
     * @return the parameter table where each name of a parameter is followed by
     *         its parameterValue.
     */
    private Hashtable parseParamStringToTable(String paramString) {

        Hashtable paramTable = new Hashtable();
        if (paramString == null || paramString.equals("")) {
            return paramTable;
        }

        StringBuffer buffer = new StringBuffer(paramString);

        /*
         * Check if the first chars in the String buffer is & or ? as in some
         * cases might happen (the parameters string is built as
         * ?param1=val1&param2=val2...
         */
        if (buffer.charAt(0) == '&' || buffer.charAt(0) == '?') {
            buffer.deleteCharAt(0);
        }

        String paramName = null;
        String paramVal = null;

        String paramChunk = null;
        int startPos = 0;
        int endPos = 0;
        int delimiterPos = -1;

        // Chunks are split on '&'. Empty chunks and chunks without '=' are skipped, and a repeated
        // name keeps its last value. For example, "&a=1&&b&c=x=y" gives a=1 and c=x=y.
        while (startPos < buffer.length()) {
            /* get the first substring from paramsString which is in startPos, endPos format */
            while (endPos < buffer.length() && buffer.charAt(endPos) != '&') {
                endPos++;
            }

            /* make paramChunk to be a String from the buffer of (startPost-endPost) */
            paramChunk = buffer.substring(startPos, endPos);

            /* Separate name and value, if any */
            if (!paramChunk.equals("")) {
                delimiterPos = paramChunk.indexOf('=');
                if (delimiterPos > -1) {
                    paramName = paramChunk.substring(0, delimiterPos);
                    paramVal = paramChunk.substring(delimiterPos + 1);
                    paramTable.put(paramName, paramVal);
                }
            }
            startPos = endPos+1;
            endPos = startPos;
        }
        return paramTable;
    }

    /**
     * Parse parameters of the request to table format from the
     * INavigationFramework request.
     * 
     * @param request
     *            the request to be parse
     * @return the parameter table where each name of a parameter is followed by
     *         its parameterValue.
     */
    private Hashtable parseRequestParams(IGenericRequest request) {

        Hashtable paramTable = new Hashtable();
        Enumeration paramNames = request.getParameterNames();

        if (paramNames == null) {
            return paramTable;
        }

        String paramName = null;
        String paramVal = null;

        while (paramNames.hasMoreElements()) {
            paramName = (String) paramNames.nextElement();
            paramVal = request.getParameter(paramName);
            String paramValEscaped = "";
            if (paramVal != null) {
            	paramValEscaped = DeprecatedStringUtils.escapeToHTML(paramVal);
            }
            
            mm_logger.trace(TracingConsts.DEBUG,
                    "NavigationEventsHelperService.parseRequestParams",
                    "get param:{0}, value: {1}", paramName, paramValEscaped);

            if (paramVal != null) {
                paramTable.put(paramName, paramVal);
            }
        }
        return paramTable;
    }
    
    private String normalizeNavigationTarget(String target, Hashtable env){
		if (target == null || target.equals("")) {
			return target;
		}
		// Targets starting with "/roles" get a fixed ROLES prefix and are not redirected.
		if (target.startsWith("/roles")){
			final String PREFIX = "ROLES://portal_content/com.sap.portal.migrated/ep_5.0"; 
			return PREFIX+target;
		}
		return redirectURL(target, env);
    	
    }

    /**
     * Redirect the URL to the real URL if needed.
     * 
     * @param target
     *            The URL where redirection might be needed.
     * @return The redirect URL, or the given URL if it cannot be redirected.
     */
    private String redirectURL(String target, Hashtable env) {
        try {
			INavigationRedirector redirector = (INavigationRedirector)PortalRuntime
					.getRuntimeResources().getService(
							"com.sap.portal.navigation.service.navigation");
            INavigationRedirectorResult result = redirector.redirect(target, env);
            
            if (result == null) {
                mm_logger
                        .trace(TracingConsts.DEBUG,
                                "NavigationEventsHelperService.redirectURL",
                                "Cannot redirect URL: {0}", target);
                return target;
            }
            return buildURL(result);

        } catch (NamingException ne) {
            mm_logger
                    .traceThrowableT(
                            TracingConsts.DEBUG,
                            "NavigationEventsHelperService.redirectURL: "
                                    + "Cannot redirect URL: " + target, ne);
            return target;
        }
    }

    private String buildURL(INavigationRedirectorResult result) {
        String seperator = "://"; 
    	String prefix = result!=null? result.getPrefix():null;
    	// A navext result is joined without "://".
    	if ("navext".equals(prefix))
			return prefix + result.getURL();
    	return prefix + seperator + result.getURL();
    }

    public boolean isAnonymousUser(IPortalComponentRequest request) {
        Object fromRequest = request
                .getValue(LOCAL_CACHE_IS_ANONYMOUS_USER);
        if (fromRequest != null) {
            return ((Boolean) fromRequest).booleanValue();
        }

        IUserContext userContext = request.getUser();
        if (userContext != null) {
            String anonymousGroupId = null;
            try {
                IGroup anonGroup = UMFactory.getGroupFactory()
                        .getGroupByUniqueName("Anonymous Users");
                anonymousGroupId = anonGroup.getUniqueID();
            } catch (UMException ume) {
                mm_logger
                        .traceThrowableT(
                                TracingConsts.DEBUG,
                                "NavigationEventsHelperService.isAnonymousUser: "
                                        + "Cannot get group by unique name from group factory.",
                                ume);
                return false;
            }

            // Group membership is checked with the second argument set to true. The result is
            // cached per request, but a lookup error returns false without caching.
            boolean isAnonymous = userContext.isMemberOfGroup(
                    anonymousGroupId, true);
           
            request.putValue(
                    LOCAL_CACHE_IS_ANONYMOUS_USER,
                    new Boolean(isAnonymous));
            return isAnonymous; 
        }
        return false;
    }

    /**
     * Replace the current target title with a prefeered title. Replace the
     * current target title with this title - instead of the title defined in
     * the PCD location.
     * 
     * @param request
     *            the request from the component
     * @param title
     *            the changes title
     */
    public void replaceTargetTitle(IPortalComponentRequest request, String title) {
        if (request != null) {
            request.putValue("DynamicTitle", title);
        }
    }

    public java.util.ArrayList getNavNodesPathIndexesList(
            IPortalComponentRequest request) {
    	return getNavNodesPathIndexesList(new PortalGenericRequest(request));
    }
    
    public java.util.ArrayList getNavNodesPathIndexesList(
            IGenericRequest request) {
        ArrayList nodeIndexes = new ArrayList();

        int index = -1;

        NavigationNodes nodeList = (NavigationNodes) getNavNodesListForPath(
                request, "navigation.attributes.NavigationContext");
        if (nodeList == null) {
            return null;
        }
        NavigationNodes currentNodes = getRealInitialNodes(request);

        Iterator it = nodeList.iterator();
        INavigationNode node = null;

        while (it.hasNext() && currentNodes != null) {
            node = (INavigationNode) it.next();
            INavigationNode firstNode = getFirstNavNodeFromMerged(request, node);
            index = getNodeIndex(currentNodes, firstNode);
            if (index != -1) {
                nodeIndexes.add(new Integer(index));
                try {
                    currentNodes = node
                            .getChildren(getEnvironment(request));
                } catch (NamingException ex) {
                    mm_logger
                            .traceThrowableT(
                                    TracingConsts.DEBUG,
                                    "NavigationEventsHelperService.getNavNodesPathIndexesList:",
                                    ex);
                }
            } else {
                mm_logger
                        .trace(
                                TracingConsts.DEBUG,
                                "NavigationEventsHelperService.getNavNodesPathIndexesList:",
                                "no index found for node:"
                                        + ((firstNode == null) ? "null"
                                                : firstNode.getName()));
                break;
            }
        }

        return nodeIndexes;
    }

    private int getNodeIndex(NavigationNodes nodes, INavigationNode node) {
        int i = 0;
        Iterator it = nodes.iterator();
        INavigationNode temp = null;
        while (it.hasNext()) {
            temp = (INavigationNode) it.next();
            if (temp.contains(node)) {
                return i;
            }
            i++;
        }

        return -1;
    }
    
	private INavigationNode getDynamicQuickLinkNode(String quickLink,IGenericRequest request){
		INavigationService navService=(INavigationService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation");
		// The prefix length plus one is skipped, so one more character after "nav/" is dropped.
		// For example, "nav/Xabc" looks up "abc".
		return navService.getNode(getEnvironment(request),quickLink.substring(DYNAMIC_QUICKLINK_PREFIX.length()+1));
	}

	/**
	 * This method return the Node that has quicklink which is equal to the quicklink parameter received.
	 * If there are more than one node with specified qucicklink, the node return from this method is random.
	 * The navigation service method getNodeByQuickLink is used to get the node with the quicklink.
	 * For a mergible, non-page node the last node of its path is returned.
	 * 
	 * @param request
	 * @param quickLink
	 * @return Navigation node of type INavigationNode.
	 */
    public INavigationNode getQuickLinkNode(IPortalComponentRequest request, String quickLink) {
    	return getQuickLinkNode(new PortalGenericRequest(request), quickLink);
    }

	public INavigationNode getQuickLinkNode(IGenericRequest request, String quickLink) {
    	INavigationService navServ = (INavigationService) PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation");
		INavigationNode node = navServ.getNodeByQuickLink(getEnvironment(request), quickLink);
				
		// For a mergeable node that is not a page and has a non-empty merge ID, the last node of
		// its path replaces it.
		if (node != null && node.getVisualizationType() != TYPE_IVIEW &&
				node.getVisualizationType() != TYPE_PAGE &&
				node.isMergible()&& node.getMergeID()!= null &&
				!node.getMergeID().equals(""))
		{    		
			NavigationNodes navNodeListForTarget = getNavNodesListForTarget(request, node);
    		if (navNodeListForTarget != null)
    		{
				Iterator iter = navNodeListForTarget.iterator();
				
				while (iter.hasNext())
				{
					node =(INavigationNode) iter.next();
				}
    		}
		}
    	else if (node == null && quickLink.indexOf(QUICKLINK_PART_SEP) > 0) {
    		//In case of not finding the composite quick link as one value, 
    		//resolve it part by part along the node path
    		node = getQuickLinkPathNode(request, quickLink);
    	} 
		return node;
    }
	
	/**
	 * Resolves a composite quick link that was not found as a one value quick link.
	 * The first part is looked up as a quick link, and each further part is matched
	 * against the quick link attribute of the children of the node found so far.
	 * Returns null if the first part cannot be found or any further part does not
	 * match a child of the previous node.
	 * 
	 * @param request
	 * @param quickLink
	 * @return Navigation node of type INavigationNode.
	 */
	public INavigationNode getQuickLinkPathNode(IGenericRequest request, String quickLink) {
	
		INavigationNode QLNode = null;
		String qlPart = "";
		StringTokenizer stk = new StringTokenizer(quickLink, QUICKLINK_PART_SEP);
		if (stk.hasMoreTokens()){
			qlPart = stk.nextToken();
			QLNode = getQuickLinkNode(request, qlPart);
			if (QLNode == null) {
				return null;
			}
		}
		while (stk.hasMoreTokens()) {
			qlPart = stk.nextToken();
			NavigationNodes QLChildren = new NavigationNodes();
			try {
				QLChildren = QLNode.getChildren(getEnvironment(request));
			} catch (NamingException e) {
	            mm_logger.traceThrowableT(TracingConsts.ERROR, 
	            					 "NavHelperService.getQuickLinkPathNode: Failed to get children of node " +
					QLNode, e);
			}
			Iterator iter = QLChildren.iterator();
			boolean found = false;
			while (iter.hasNext()) {
				INavigationNode node = (INavigationNode) iter.next();
				String nodeQL = "";
				try {
					nodeQL = (String) node.getAttributeValue("com.sap.portal.navigation.QuickLink");
				} catch (NoSuchAttributeException e) {
		            mm_logger.traceThrowableT(TracingConsts.ERROR, 
					            			 "NavHelperService.getQuickLinkPathNode: Failed to get the quick link attribute from node  " +
					node.getName(), e);
				} 				
				// nodeQL stays "" when the attribute is missing, so only a child whose own quick
				// link is exactly the part can match. A present but null attribute would throw
				// here.
				if (nodeQL.equals(qlPart)) {
					QLNode = node;
					found = true;
					break;
				}				
			}
			// if one navigation node was not found, there is no combination of quick link
			if (!found) {
				return null;
			}
		}
		return QLNode;
	} 

	public NavigationNodes getNavNodesListForTarget(IPortalComponentRequest request,
			INavigationNode targetNode, int pathLength) {
		
    	return getNavNodesListForTarget(new PortalGenericRequest(request), targetNode, pathLength);
    	
    }

	public NavigationNodes getNavNodesListForTarget(IGenericRequest request,
			INavigationNode targetNode, int pathLength) {
		NavigationNodes nodes = getNavNodesListForTarget(request, targetNode);
		if (nodes == null) {
			return null;
		}
		try {
			
			INavigationNode currentNode = (INavigationNode) nodes.get(nodes.size()-1);
			// A pathLength of -1 means no limit. The path grows with the default or first child
			// until a node has no children.
			while ((pathLength == -1 || nodes.size() < pathLength) 
					&& currentNode != null && currentNode.hasChildren(getEnvironment(request))) {
				INavigationNode newNode = getDefaultOrFirstNode(currentNode, request);
				if (newNode != null) {
					nodes.add(newNode);
				}
				currentNode = newNode;
			}
		} catch (NamingException ne) {
				// There is no childs 
				mm_logger.traceThrowableT(TracingConsts.DEBUG, 
						"NavigationEventsHelperService.getNavigationPathForNode", ne);
		}
		return nodes;
	}
	
	/**
	 * 
	 * This method return the information about the given node default child from the session.
	 * In case there is no default node for the given node, it will return the node itself.
	 * 
	 * @param  currentNode 
	 * 						node that represents the current launch node to be launched.
	 * @param  request 
	 * 
	 * @return	Node that represent the current launch node after taking into account the 
	 * 			default child node defined in the session
	 * 
	 */
	private INavigationNode getDefaultFromSession(INavigationNode currentNode,
			IGenericRequest request) {

		INavigationNode ans = currentNode;
		Map<String, String> defaultsNodes = (Map<String, String>) request
				.getSessionValue("com.sap.portal.navigation.defaultNodes");
		if (defaultsNodes != null) {
			String defaultNode = defaultsNodes.get(currentNode.getName());
			if (defaultNode != null) {
				INavigationService service = (INavigationService) PortalRuntime
						.getRuntimeResources().getService(
								"com.sap.portal.navigation.service.navigation");
				ans = service.getNode(getEnvironment(request), defaultNode);
			}
		}
		return ans;
	}
	
	
    /**
     * Checks the "invisible" attribute of the given node and whether a path
     * to the node can be built for the request.
     * 
     * @param node
     * @return true if the invisible attribute is set to true or no path to the
     *         node can be built, otherwise false
     */
    public boolean isVisibleNavNode(IPortalComponentRequest request, INavigationNode node) {
    	
        try {
    		// This returns true when the node is marked invisible, despite the method's name. A
    		// null attribute value throws a NullPointerException.
    		if (node.getAttributeValue(
    				"navigation.attributes.invisible").equals(
    						"navigation.attributes.invisible.true")) {
    			return true;
    		}
        } catch (NoSuchAttributeException e) {
            mm_logger.traceThrowableT(TracingConsts.DEBUG, 
            		"NavigationEventsHelperService.isVisibleNavNode", e);
        }
    	
		NavigationNodes nodes = getNavNodesListForTarget(request, node);
		if (nodes == null)
    	{
    		return true;
    	}
    	return false;
    }
    
    public boolean setRuntimeAttribute(INavigationNode node, String key, String value, int lifeCycle,
            IGenericRequest navigationRequest){
    	boolean ans = false;
    	String nodeName = "";
    	
    	if (node != null) {
    		nodeName = node.getName();
    	}
    	
    	// Only life cycle 2 (session) is stored. The result is always false.
    	switch (lifeCycle) {    	
			case 2:
			{
				Map<String, String> sessionValuesMap=(Map<String, String>) navigationRequest.getSessionValue(key);			
				if (sessionValuesMap == null) {
					sessionValuesMap = new HashMap<String, String>();
					navigationRequest.putSessionValue(key, sessionValuesMap);				
				}
				sessionValuesMap.put(nodeName, value);
				break;
			}	
			default:
				break;
		}
    	return ans;

    }
    
    public String getRuntimeAttribute(INavigationNode node, String key, int lifeCycle,
            WDGenericRequest navigationRequest) {
    	String ans=null;
		String nodeName = "";
		if (node != null) {
			nodeName = node.getName();
		}
		switch (lifeCycle){
			case 2:
			{
				Map<String, String> sessionValuesMap = (Map<String, String>) navigationRequest.getSessionValue(key);
				// This returns null when nothing was ever stored under this key.
				if (sessionValuesMap != null) {
					ans = sessionValuesMap.get(nodeName);
				}
				break;
			}
			default:
				break;
		}
		return ans;

    }
    
    private boolean setPcdPersonalizedAttribute(String nodeName, 
    		String key, String value, IGenericRequest request) {
    	return false;
    }
    
	private void reportNavigationParameters(IGenericRequest request) {

		// Create reporting string buffer for all standard navigation parameter
		if (mm_reporter.beTraced(TracingConsts.DEBUG)) {
			StringBuffer sb = new StringBuffer();			
			String NavTargetAsRoot = getNavSessionParameter(NAVIGATION_TARGET_AS_ROOT, request);
			sb.append("NAVIGATION_TARGET_AS_ROOT |" + NavTargetAsRoot + "|, \n");
			
			String navPathUpdate = getNavSessionParameter(NAV_PATH_UPDATE, request);
			sb.append("NAV_PATH_UPDATE |" + navPathUpdate + "|, \n");
			
			String navigationMode = getNavSessionParameter("NavMode",request);
			sb.append("NAV_MODE_PARAM |" + navigationMode + "|, \n");
			
			boolean launchFirstChild = getNavBooleanSessionParameter(LAUNCH_FIRST_NODE_ON_CLICK,request, true);
			sb.append("LAUNCH_FIRST_NODE_ON_CLICK |" + launchFirstChild + "|, \n");
			
			String intialNode = getNavSessionParameter(INITIAL_NODE_FIRST_LEVEL,request);
			sb.append("INITIAL_NODE_FIRST_LEVEL |" + intialNode + "|, \n");
			
			int drillDownLevel= getNavIntSessionParameter(DRIL_DOWN_LEVEL_PARAM, request,0);
			sb.append("DRIL_DOWN_LEVEL_PARAM |" + drillDownLevel + "|, \n");
			
			INavigationNode firstNode= (INavigationNode)request.getValue(NAV_FIRST_CONTENT_NODE);
			if(firstNode != null) {
				sb.append("NAV_FIRST_CONTENT_NODE |" + firstNode.getName() + "|, \n");
			} else {
				sb.append("NAV_FIRST_CONTENT_NODE |" + firstNode + "|, \n");				
			}
			String navigationTarget = getNavSessionParameter("NavigationTarget", request);
			sb.append("NAVIGATION_TARGET_PARAM |" + navigationTarget + "|, \n");
			
			String navigationContext = getNavSessionParameter("NavigationContext", request);
			sb.append("NAVIGATION_CONTEXT_PARAM |" + navigationContext + "|, \n");
			
			String quickLink = request.getParameter("QuickLink");
			sb.append("QUICKLINK_PARAM |" + quickLink + "|, \n");
			
            String relativeNavBase = request.getParameter("RelativeNavBase");
			sb.append("RELATIVE_BASENAV_PARAM_NAME |" + relativeNavBase + "|, \n");
			
            String relativeLevelsup = request.getParameter("RelativeLevelsup");
			sb.append("RELATIVE_LEVELSUP_PARAM_NAME |" + relativeLevelsup + "|, \n");
			
            String relativePathlist = request.getParameter("RelativePathlist");
			sb.append("RELATIVE_PATHLIST_PARAM_NAME |" + relativePathlist + "|, \n");
			
			String windowId = getNavSessionParameter("windowId", request);
			sb.append("WINDOW_ID_PARAM |" + windowId + "|, \n");
			
			// Report the navigation parameter string buffer
			mm_reporter
				.trace(
			TracingConsts.DEBUG,
			"NavigationEventsHelperService.reportNavigationParameters",
			"NavigationEventsHelperService.reportNavigationParameters: Following are the navigation parameters on the request or session :  {0}",
					sb.toString());		
		}
	}
	 /**
	     * Maps the desktop filter property to a filter mode: "1" for true or 1,
	     * "2" for 2, otherwise "0"
	 * @param mode
	 * @return
	 */
 private String calculateDesktopFilterMode(String mode) {
	if (mode == null || mode.equalsIgnoreCase("false")
			|| mode.equals(DESKTOP_FILTER_DISABLE_MODE)) {
		return DESKTOP_FILTER_DISABLE_MODE;
	}

	// For example, "TRUE" or "1" gives "1", "2" gives "2", and anything else gives "0".
	if (mode.equalsIgnoreCase("true") || mode.equals("1")) {
		return "1";
	}

	if (mode.equals("2")) {
		return "2";
	}
	return DESKTOP_FILTER_DISABLE_MODE;
}

	 
	 /**
	     * Returns the desktop filter mode from the FilterbyDesktopView
	     * service property.
	     * 
	     * @return
	     */
    public String calculateDesktopFilterMode() {
        String filterProperty = getContext().getServiceProfile().getProperty("FilterbyDesktopView"); 
        mm_logger.trace(TracingConsts.DEBUG,
                "NavigationEventsHelperService.calculateDesktopFilterMode()",
                "FilterbyDesktopView = {0}",
                filterProperty);
        return calculateDesktopFilterMode(filterProperty);
    }

    private String getDesktopUrl(IGenericRequest request) {
    	String portalAlias = (String) request.getAttribute(PORTAL_ALIAS);
    	// The second read is identical to the first, so the value falls back only to the session
    	// alias.
    	if (portalAlias == null) {
    		portalAlias = (String) request.getAttribute(PORTAL_ALIAS);
    	}
    	if (portalAlias == null) {
    		portalAlias = (String) request.getSessionValue(DESKTOP_FILTER_PORTAL_ALIAS);
    	}
		String key = DESKTOP_OBJECT_URL + '#' + portalAlias;
		String desktopUrl = (String) request.getSessionValue(key);
		if (desktopUrl == null) {
			desktopUrl = (String) request.getAttribute(key);
		}
		return desktopUrl;
    }
    
    private void addFilterViewListToEnv(IGenericRequest request, Hashtable environment){
        String desktop = getDesktopUrl(request);
        if (desktop != null) {
            if(!desktop.startsWith("pcd:")&&!desktop.startsWith("PCD:")){
                desktop = "pcd:"+desktop;
            }
            String filterViewIDs = desktopFilterMap.get(desktop);
            // Filter IDs are cached per desktop URL in a static map shared by all requests, which
            // is synchronised. An empty value is looked up again on every call.
            if(StringUtils.isEmpty(filterViewIDs)){
                filterViewIDs = createAndRegisterNotificationFilter(desktop);
                updateDesktopFilterViewMap(desktop, filterViewIDs);
            }
            if(!StringUtils.isEmpty(filterViewIDs)){
                // The list is wrapped in ';' so that single IDs can be matched as ";id;".
                filterViewIDs = ";" + filterViewIDs + ";";
                environment.put("filterViewIdList", filterViewIDs);
            }
        } else {
            String filterViewIDs = request.getParameter("filterViewIdList");
            if(!StringUtils.isEmpty(filterViewIDs)){
                environment.put("filterViewIdList", filterViewIDs);
            }
        }
            
    }
    
    private void addExcludedFilterIdsToEnv(IGenericRequest request, Hashtable environment){
    	String excludedFilterIds = getExcludedFilterIds();
		environment.put("FilterByExcludedFilterIDs", excludedFilterIds);	    
    }
    
    public String getExcludedFilterIds(){
    	String excludedFilterIds = getContext().getServiceProfile().getProperty("FilterByExcludedFilterIDs"); 
        if(!StringUtils.isEmpty(excludedFilterIds)){
        	excludedFilterIds = ";" + excludedFilterIds + ";";
        }
        return excludedFilterIds; 
    }
    
    private String createAndRegisterNotificationFilter(String desktop) {
        IPcdInternalUtils pcdInternalUtils = (IPcdInternalUtils)PcdAccess.getPcdUtils();
        IPcdNotificationFilterManager filterManager = pcdInternalUtils.getFilterManager();
        HashMap<String, HashSet<String>> oClassToAttrIds = new HashMap<String, HashSet<String>>(); 
        IPcdNotificationFilter filter = null;
        String filterViewIDs = null;
        try {
            Hashtable env = new Hashtable();
            HashSet<String> desktopAttr = new HashSet<String>();
            env.put (Context.SECURITY_PRINCIPAL, getTechnicalUser());
            env.put ("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcm.Administration");
            Context javaNamingCtx = (Context)new InitialContext (env);
            IAdminBase adminBase = (IAdminBase) javaNamingCtx.lookup(desktop);
            IAttributeSet attributeSet = (IAttributeSet) adminBase.getImplementation("com.sap.portal.pcm.admin.IAttributeSet");
            IPcdContext pcdContext = (IPcdContext) adminBase.getImplementation("javax.naming.Context");              
            filterViewIDs = attributeSet.getAttribute(DESKTOP_VIEW_ID);
            desktopAttr.add(DESKTOP_VIEW_ID);
            oClassToAttrIds.put("com.torberel.portal.desktop", desktopAttr);
            try {        
                // Only one PCD notification filter is registered per service instance. Later
                // desktops register the observer only if the filter was created in the same call.
                if(pcdNotificationFilter == null) {
                    filter =  filterManager.instantiateFilter(DESKTOP_FILTER_ID, oClassToAttrIds);
                    filterManager.registerFilter(filter);
                    pcdNotificationFilter = filter;
                }
            } catch (NamingException e1) {
                mm_logger.trace(TracingConsts.DEBUG,
                        "Failed to create PCD filter",
                        "NavEventHelperSer.createAndRegisterNotificationFilter()");
            }
            if(desktopFilterObserver == null) {      
                desktopFilterObserver = new DesktopFilterObserver();
            }
            IFilteredObservable obs = (IFilteredObservable) pcdContext;
            if(filter != null) {
                obs.register(desktopFilterObserver, filter.getFilterId(), "" );
            }
        } catch (Exception e) {
        	mm_logger.trace(TracingConsts.DEBUG,
            "NavEventHelperSer.addFilterViewListToEnv()",
            "Error looking for view property from desktop");
        }
        return filterViewIDs;
    }
    
    /**
     * Update the cache of desktop url to filter view id map.
     * @param desktopURL the desktop url to be updated.
     * @param value the target value in the map.
     * @return boolean
     */
	public boolean updateDesktopFilterViewMap(String desktopURL, String value) {
		desktopFilterMap.put(desktopURL, value);
		return true;
	}

	/**
	 * 
	 * Generic method to allow usage of shared storage.
	 * The method provided Map of key value data from shared storage.<p>
	 * The storage is session based hashtable, all data is stored int Map like data structure.<p>
	 * Provided set should contain String objects used as keys.
	 * 
	 * @param parameters a String set object containing keys to get.
	 * @return key value map containing all key/value pairs stored on the proved key set.<p>
	 */
	public Map getDataFromSharedStorage(Set parameters) {
		com.sap.engine.session.data.share.Hashtable table = getHashtableStorage() ;
		Map result = new HashMap(parameters.size());
		if (table != null) {
			Iterator it = parameters.iterator();
			Object objKey = null;
			String strKey = null;
			Object objValue = null;
			while (it.hasNext()) {
				objKey = it.next();
				if (objKey != null && objKey instanceof String) {
					strKey = (String)objKey;
					try {
						objValue = table.get(strKey);
						result.put(strKey,objValue);
					} catch (NullUserContextException e) {
							mm_logger.traceThrowableT(
									TracingConsts.DEBUG,
									"Failed to get value from shared storage hashtable for key: " + strKey,
									e);
					}
				}
			}
		} else {
			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				mm_logger.trace(TracingConsts.DEBUG,
						"NavigationEventsHelperService.getDataFromSharedStorage",
						"Recieved null storage table can't get data");
			}
		}
		return result;
	}
    
	/**
	 * 
	 * Generic method to allow usage of shared storage key values.
	 * The method provided Map of key value data from shared storage.<p>
	 * The storage is session based hashtable, all data is stored int Map like data structure.<p>
	 * Provided array should contain String objects used as keys; null or empty keys are skipped.
	 * 
	 * @param parameters a String array used to contain keys to get.
	 * @return key value map containing all key/value pairs stored on the proved key array.
	 */
	public Map getDataFromSharedStorage(String[] parameters) {
		com.sap.engine.session.data.share.Hashtable table = getHashtableStorage();
		Map result = new HashMap(parameters.length);
		if (table != null) {
			String strKey = null;
			Object objValue = null;
			for (int i=0; i < parameters.length; i++) {
				strKey = parameters[i];
				if (strKey != null && strKey.length() > 0) {
					try {
						objValue = table.get(strKey);
					} catch (NullUserContextException e) {
						mm_logger.traceThrowableT(
								TracingConsts.DEBUG,
								"Failed to get value from shared storage hashtable for key: " + strKey,
								e);
						continue;
					}
					result.put(strKey, objValue);
				}
			}
		} else {
			if (mm_logger.beTraced(TracingConsts.DEBUG)) {
				mm_logger.trace(TracingConsts.DEBUG,
						"NavigationEventsHelperService.getDataFromSharedStorage",
						"Recieved null storage table can't get data");
			}
		}
		return result;
	}

    /**
     * 
     * Generic method to allow usage of shared storage.<br>
     * The way it works is to store key value data into session hashtable.<br>
     * The data structure is Map where key is a String object, and so does the value.<br>
     * If null is passed to object value entry is ignored. <br>
     *  
     * @param dataMap is a map containing key value pairs as String objects.
     */

    public void storeDataToSharedStorage(Map dataMap) {
        com.sap.engine.session.data.share.Hashtable table = getHashtableStorage();
        if (table != null) {
            Set keys = dataMap.keySet();
            Iterator it = keys.iterator();
            Object objKey = null;
            String objValue = null;
            String strKey = null;
            Throwable thr = null;
            while (it.hasNext()) {
                objKey = it.next();
                if (objKey != null && objKey instanceof String) {
                    strKey = (String) objKey;
                    objValue = (String)dataMap.get(objKey);
                    // Null values are skipped, and failures are logged per key without stopping
                    // the loop.
                    if (objValue != null) {
						try {
							table.put(strKey, objValue);
						} catch (NullUserContextException e) {
							thr = e;
						} catch (TooManyElementsException e) {
							thr = e;
						} catch (ClassNotAcceptableException e) {
							thr = e;
						}
                    }
                    if (thr != null) {
                        mm_logger.traceThrowableT(
                                TracingConsts.DEBUG,
                                "Failed to store key: " + strKey + " value: " + objValue,
                                thr);
                        thr = null;
                    }
                } else {
                    if (mm_logger.beTraced(TracingConsts.DEBUG)) {
                        mm_logger.trace(TracingConsts.DEBUG,
                        "NavigationEventsHelperService.storeDateToSharedStorage",
                        "Null or wrong type of key used, should be String...");
                    }
                }
            }
        } else {
            if (mm_logger.beTraced(TracingConsts.DEBUG)) {
                mm_logger.trace(TracingConsts.DEBUG,
                        "NavigationEventsHelperService.storeDateToSharedStorage",
                        "Recieved null storage table can't store key/values ");
            }
        }
    }
    
    private com.sap.engine.session.data.share.Hashtable getHashtableStorage(){
        com.sap.engine.session.data.share.Hashtable table = null ;
        try {
            // A new shared hashtable handle is created on every call. Failures are logged, and the
            // method returns null.
            table = com.sap.engine.session.data.share.HashtableFactory.createStringHashtable(com.sap.security.api.IUser.class.getClassLoader());
        } catch (Exception e) {
            mm_logger.traceThrowableT(
		            TracingConsts.DEBUG,
		            "Failed to create shared storage hashtable",
		            e);       
        }
        return table;
    }
 
	/**
	 * Determines the user's locale: the mandatory language (and country) from the
	 * portal properties if set, otherwise the locale of the logged-in user, the
	 * request locale or the default locale.
	 * 
	 * @param request
	 *            Servlet request object
	 * 
	 * @return User's Locale object.
	 */

    public  Locale getLocale (HttpServletRequest request) {
        Locale mm_locale = null;
        IPropertiesResource propertiesResource = null;
        String isolanguage= null;
        String isocountry = null;
        
        try {
            propertiesResource = (IPropertiesResource) PortalRegistry.getInstance().
                                   lookup ("WP");
        } catch (NamingException ex) {
           mm_logger.traceThrowableT (TracingConsts.ERROR,
                "ServletUtils.getLocale() - IPropertiesResource cannot be found in the registry",
                                       ex);
        }
        
        // Get mandatory language from the IPropertiesResource object
        if (propertiesResource != null) {
            isolanguage=propertiesResource.getAttributeValue (PROPERTY_MANDATORY_LANGUAGE);
            
            // Get mandatory country from the IPropertiesResource object
            isocountry=propertiesResource.getAttributeValue (PROPERTY_MANDATORY_COUNTRY);
    
            if (isolanguage != null) {
                if ((isocountry == null)) {
                    mm_locale = new Locale (isolanguage, "");
                }
                else {
                    mm_locale = new Locale (isolanguage, isocountry);
                }
                if (mm_logger.beTraced (TracingConsts.DEBUG)) {
                    mm_logger.trace (TracingConsts.DEBUG,"NavigationServlet.getLocale()",
                             "Mandatory language was set to: " + mm_locale.toString());
                }
            }
        }
        // Fallback order: the user who is logged in, then the request locale, then the JVM
        // default.
        if (mm_locale == null) {
            IUser user = UMFactory.getAuthenticator().getLoggedInUser();
            if (user != null) {
                mm_locale = user.getLocale();
            }
            if (mm_locale == null) {
                mm_locale = request.getLocale();
            } 
            if (mm_locale == null) {
                mm_locale = Locale.getDefault();
            }
            if (mm_logger.beTraced (TracingConsts.DEBUG)) {
                mm_logger.trace (TracingConsts.DEBUG,"NavigationServlet.getLocale()",
                                 "The portal locale: " + mm_locale.toString());
            }
        }
        return mm_locale;
    }

	public void resetSharedStorageDataFlags() {
		Map intialStoreFlags = new HashMap();

		intialStoreFlags.put("framework.flag.intialStorage", "false");
		intialStoreFlags.put("afp.flag.intialStorage", "false");
		storeDataToSharedStorage(intialStoreFlags);
	}
	
	
	/** 
	 * Returns the configured URL component of the logoff component 
	 * 
	 */
    public String getLogoffURLComponent() {
		String logoffURLComponent = 
			getContext().getServiceProfile().getProperty(LOGOFF_COMPONENT_URL);
		return logoffURLComponent;
    }
    
    /**
     * The technical user is looked up once. After a failure it stays null and is looked up again
     * on the next call.
     */
    private IUser getTechnicalUser(){
    	if(technicalUser==null){
	    	IServiceUserFactory fact=UMFactory.getServiceUserFactory();
			try {
				technicalUser = fact.getServiceUser("pcd_service");
			} catch (UMException e) {
                mm_logger.traceThrowableT (TracingConsts.ERROR,
                       "LightningHelperService.getTechnicalUser: failed to get technical user due to exception ",e);
			}
    	}
    	return technicalUser;
    }
    
    public boolean enableCloseAll() {
    	return enableCloseAll;	
    }
    
    public long getCloseAllInterval() {
    	return  closeAllInterval;
    }

    public boolean isCloseAllCookieSecured() {
        String isSecured = 
        	serviceContext.getServiceProfile().getProperty(CLOSE_ALL_WINDOWS_COOKIE_IS_SECURED);
        if ("true".equalsIgnoreCase(isSecured) ||
        		"yes".equalsIgnoreCase(isSecured) ||
        		"1".equalsIgnoreCase(isSecured)) {
        		return true;
        	} else {
        		return false;
        	}     
    }
    
    private boolean validateTabsetId(String tabsetId){
		if (!tabsetId.matches(TABSET_ID_REGULAR_EXP)) {
			mm_logger
				.log(LoggingConsts.WARNING,
					"NavigationEventsHelperService.validateTabsetId() - Security error: failed to validate parameter Tabset ID : " +
					"{0}", DeprecatedStringUtils.escapeToHTML(tabsetId));
				
			// An invalid ID throws and does not return false.
			throw new RuntimeException(
					"Security error: failed to validate parameter Tabset ID: " + 
					DeprecatedStringUtils.escapeToHTML(tabsetId)); 
				
		}
    	return true;
    }
    
    private void validateNavigationTarget(String navTarget){
		if (!navTarget.matches(NAVIGATION_TARGET_REGULAR_EXP)) {
			mm_logger
				.log(LoggingConsts.WARNING,
					"NavigationEventsHelperService.validateNavigationTarget() - Security error: failed to validate parameter Navigation Target : " +
					"{0}", DeprecatedStringUtils.escapeToHTML(navTarget));
				
			throw new RuntimeException(
					"Security error: failed to validate parameter Navigation Target: " + 
					DeprecatedStringUtils.escapeToHTML(navTarget)); 
				
		}
    }

   public String getDesktopFilter(IPortalComponentRequest request){
	String desktopFilter = null;
	Hashtable env = getEnvironment(request);
	if(env != null){
		desktopFilter = (String)env.get("filterViewIdList");
	}
	return desktopFilter;
	}
}
