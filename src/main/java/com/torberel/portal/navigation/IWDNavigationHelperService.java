package com.torberel.portal.navigation;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * IWDNavigationHelperService is an interface to a helper service to be used by any
 * visual navigation component that requires services from the navigation service
 * including managing the navigation target within the framework.
 */
public interface IWDNavigationHelperService
{

    /**
     * String KEY for this helper service
     */
    public static final String KEY = "com.sap.portal.navigation.helperservice.wdnavigation_events_helper";

    /**
     * return the current blended navigation node
     */
    public INavigationNode getCurrentContextNavNode();

    /**
     * return the entire real joined path ( + PortalInstances)
     */
    public INavigationNode getCurrentNavNode();
	
	/**
	 * return the entire real joined launch path.
	 */
	INavigationNode getCurrentLaunchNavNode();
	
	
	
	/**
	 * returns the path of navigation nodes  ( from the initial node (navigation context).
	 */
	public NavigationNodes getNavNodesListForTarget(INavigationNode currentContextNavNode);

	/**
	 * returns the path of navigation nodes  ( from the initial node (navigation context).
	 */
	public NavigationNodes getNavNodesListForTarget(INavigationNode currentContextNavNode, int filter);
	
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
	 * Request-free counterpart of INavigationHelperService. Each method here takes its context
	 * from the service instance instead of a request parameter.
	 */
	INavigationNode getPersonalizePortalNode(); 
	
	/**
	 * Returns the initial nodes for the current context.
	 */
	public NavigationNodes getRealInitialNodes();
	
	
	/**
	 * get the first node in the joined path.
	 */
	INavigationNode getFirstNode();
	/**
	 * gets the parent node identified for the given target node.
	 */
	INavigationNode getParentNode(INavigationNode target);
	
	
	
	/**
	 * returns a list of integer representing the path indexes of the current navigation context
	 */
	List getNavNodesPathIndexesList(); 
	
    /**
     * Set of request parameter names this service accepts.
     */
    Set getFeasibleRequestParameters();
    
    /**
     * Environment table used for navigation lookups in this context.
     */
    Hashtable getEnvironment();
    
    /**
     * Records a history entry holding both the original URL and its transformed form along with
     * the connector prefix.
     */
    void addHisotryNode(String url, String transformedUrl, String description, String displayName, String prefix);

}
