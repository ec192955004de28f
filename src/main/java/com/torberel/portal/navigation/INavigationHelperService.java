package com.torberel.portal.navigation;

import com.sap.security.api.IUser;
import com.torberel.portal.prt.component.IPortalComponentRequest;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * INavigationHelperService is an interface to a helper service to be used by any
 * visual navigation component that requires services from the navigation service
 * including managing the navigation target within the framework.
 */
public interface INavigationHelperService
{

    /**
     * String KEY for this helper service
     */
    public static final String KEY = "com.sap.portal.navigation.helperservice.navigation_events_helper";

    /**
     * return the current blended navigation node
     */
    public INavigationNode getCurrentContextNavNode(com.torberel.portal.prt.component.IPortalComponentRequest componentRequest);

    /**
     * return the entire real joined path ( + PortalInstances)
     */
    public INavigationNode getCurrentNavNode(com.torberel.portal.prt.component.IPortalComponentRequest componentRequest);
	
	/**
	 * return the entire real joined launch path.
	 */
	INavigationNode getCurrentLaunchNavNode(IPortalComponentRequest componentRequest);
	
	
	
	/**
	 * returns the path of navigation nodes  ( from the initial node (navigation context).
	 */
	public NavigationNodes getNavNodesListForTarget(IPortalComponentRequest request, INavigationNode currentContextNavNode);

	/**
	 * returns the path of navigation nodes  ( from the initial node (navigation context).
	 */
	public NavigationNodes getNavNodesListForTarget(IPortalComponentRequest request, INavigationNode currentContextNavNode, int filter);
	
	/**
	 * gets the external service url
	 */
	public String getInternalURL(String externalUrl);
	
	/**
	 * gets the name of the connector identified by the given url.
	 * @param url
	 */
	String getPrefix(String url);

	/**
	 * Node for the personalize portal entry. See DEFAULT_BEFORE_ALL and DEFAULT_AFTER_ALL for
	 * where other nodes are placed around it.
	 */
	INavigationNode getPersonalizePortalNode(IPortalComponentRequest request); 
	
	/**
	 * Initial nodes for the request's user, presumably before the initial nodes filters.
	 */
	public NavigationNodes getRealInitialNodes(IPortalComponentRequest componentRequest);
	
	/**
	 * Variant for callers that have a user and a servlet request but no portal component request.
	 */
	NavigationNodes getRealInitialNodes(IUser user, HttpServletRequest httpRequest);
	
	/**
	 * get the first node in the joined path.
	 * @param request
	 */
	INavigationNode getFirstNode(IPortalComponentRequest request);
	/**
	 * gets the parent node identified for the given target node.
	 */
	INavigationNode getParentNode(INavigationNode target, IPortalComponentRequest request);
	
	
	
	/**
	 * returns a list of integer representing the path indexes of the current navigation context
	 */
	ArrayList getNavNodesPathIndexesList(IPortalComponentRequest componentRequest); 
	
	/**
	 * Sets the desktop filter Map. 
	 */
	 public boolean  updateDesktopFilterViewMap(String viewId, String filterMode);
	 
	 /**
	  * Returns the desktop filter mode for the given request
	  */
	 public String getDesktopFilter(IPortalComponentRequest request);



  /**
   * The user is given as an environment Hashtable rather than an IUser.
   */
  public INavigationNode getDefaultPageForFolder(INavigationNode folder, Hashtable loggedInUser);

}
