package com.torberel.portal.navigation;

/**
 * Shared constants for navigation. The integer codes are stored on nodes and compared by value, so
 * existing numbers must not be renumbered.
 */
public interface INavigationConstants {

	 // -------------------------------------------------------------------------
    // public constants

    // visualization types

    /**
    * type for iview
    */
    public static final int TYPE_IVIEW = 0;
    /**
    * type for page
    */
    public static final int TYPE_PAGE = 1;
    /**
    * type for folder
    */
    public static final int TYPE_FOLDER = 2;
    /**
    * type for workset
    */
    public static final int TYPE_WORKSET = 3;
    /**
    * type for other
    */
    public static final int TYPE_OTHER = 4;
    /**
    * type for external iview
    */
    public static final int TYPE_EXTERNAL_IVIEW = 5;
	/**
	* Type for Collection
	*/
	public static final int TYPE_COLLECTION = 6;
	/**
	* Type for Absolute Link
	*/
	public static final int TYPE_ABSOLUTE_LINK = 7;
	/**
	* Type for Relative Link
	*/
	public static final int TYPE_RELATIVE_LINK = 8;
	/**
	* Type for OBN Link
	*/
	public static final int TYPE_OBN_LINK = 9;
	/**
	* Type for Error - 
	* Hint: Node of this type might be used by connectors to create an error node, which can only be resolved
	*       to IView but will lead to some displayable error page (like DumpServlet).
	*       A client iView might grab the request as it does in all other cases, but in this case
	*       the iView content can be generated without a client Frame (i.e - system or applet or native code component)
	*/
	public static final int TYPE_ERROR = 10  ;



	/**
	 * attribute of navigation node, which uses workCenter for the iview
	 */
	public static final String CNP_VIEW_TYPE = "com.sap.portal.workcenter.IsView";

	// show types, NavigationNode::getShowType

	/**
	* show iview in portal framework
	*/
	public static final int SHOW_INPLACE = 0 ;
	/**
	* show iview in external framework
	*/
	public static final int SHOW_EXTERNAL = 1;
	/**
	* show iview in external framework with portal environment
	*/
	public static final int SHOW_EXTERNAL_PORTAL = 2;
	/**
	* show iview in external framework without portal environment
	*/
	public static final int SHOW_EXTERNAL_HEADERLESS = 3 ;
	/**
	* show iview in internal frameset, with portal environment (URL rewriting), within external framework
	*/
	public static final int SHOW_EMBEDDED_EXTERNAL_HEADERLESS = 4;
	/**
	* show iview in portal framework, without change in showType/link or in framework type
	*/
	public static final int SHOW_INPLACE_UNCHANGED_FRAMEWORK = 5;
	/**
	* show the node in the URL but not visually
	*/
	public static final int SHOW_HIDDEN = 6;
    /**
    * show standards compliant applications within external framework w/o portal help and logout icons
    */
    public static final int SHOW_STANDARDS_EXTERNAL_HEADERLESS = 10;
  

	// Drag & Relate target types
	
	/**
	 * the target is for something which has a regular target (RelatedTarget or RelatedTargets Attribute)
	 */
	public static final int REGULAR_TARGET = 0;
	/**
	 * the target is for an object which cant has an explicit mapping using and attribute  
	 */
	public static final int DRAGANDRELATE_TARGET = 1;
	
	/**
	 * The constant name says drop while the value reads OnDragEventHandler. The value is what is
	 * matched, so it must stay as is.
	 */
	public static final String ON_DROP_EVENT_HANDLER = "OnDragEventHandler";

	// --- syntax of navigation locators  --------------------------------------

	/**
	* string separating the prefix from other parts of a navigation locator
	*/
	public static final String URL_PREFIX_SEPARATOR = "://";

	/**
	* string separating the optional prefix from other parts of a navigation locator
	* supported in addition to URL_PREFIX_SEPARATOR
	* - needed to support prefixes started with 'navext' in External Rendering
	*/
	public static final String OPTIONAL_PREFIX_SEPARATOR = ":";
	
  /**
	* string separating the prefix from other parts of a redirect navigation locator
	* - needed to support prefixes started with '~' in design time object redirection
	*/
	public static final String REDIRECT_PREFIX_SEPARATOR = ":";

	/**
	* string separating parts of a navigation locator
	*/
	public static final String SEPARATOR = "/";

	/**
	* string separating parts of a key naming locator for hashed nodes
	*/
	public static final String KEY_SEPERATOR = "/~/";

	/**
	 * Locators starting with this prefix name hashed nodes. It is built from the "navurl" prefix
	 * plus URL_PREFIX_SEPARATOR.
	 */
	public static final String HASHED_URL_PREFIX = "navurl://";


 // --- public constants for attribute names ------------------------------

	/**
	 * the hashed url of a node if this link is redirected
	 */
	public static final String HASHED_URL = "navigation.attributes.hashedUrl";

	/**
	* ENV_PRINCIPAL is the string key for the security principal in the Env Table
	*/
	public static final String ENV_PRINCIPAL = "NavigationPrincipal";


	/**
	 *  The hashtable key of the private request parameters of the visual component
	 */

	public static final String ENV_SAPPRIVATE_REQUESTPARAMS = "SAPPRIVATERequestParams";

	/**
	 * the name of the current userPrincipal parameter
	 */

	public static final String NAVIGATION_PRINCIPAL = "NavigationPrincipal";

	/**
	 * the name of the QuickLink parameter
	 */
	public static final String QUICKLINK_PARAM = "QuickLink";


	// attributes

	 public static final String NAVIGATION_GET_CHILDREN = "navigation.getChildren"; 

	/**
	 * Attribute names that identify navigation operations, matching the INavigationNode methods of
	 * similar names.
	 */
	public static final String NAVIGATION_GET_RELATED_SEE_ALSO = "navigation.getRelatedSeeAlso";

	public static final String NAVIGATION_GET_RELATED_DR_TARGETS = "navigation.getRelatedDRTargets";

	public static final String NAVIGATION_GET_RELATED_NAV_ENTITIES = "navigation.getRelatedNavEntities";

	public static final String NAVIGATION_GET_FIRST_CHILD = "navigation.getFirstChild";


	public static final String NAVIGATION_GET_DEFAULT_NODE = "navigation.getDefaultNode";

	/**
	 * Operation names used by getAllCollections and getAllExternalIviews.
	 */
	public static final String NAVIGATION_GET_ALL_COLLECTIONS 	= "navigation.getAllCollections" ;
	public static final String NAVIGATION_GET_ALL_EXTERNAL_IVIEWS 	= "navigation.getAllExternalIviews" ;

	/**
	 * the invisible attribute, any value.
	 */
	public static final String NAVIGATION_INVISIBLE_ATTR = "navigation.attributes.invisible";
	/**
	 * the invisible attribute, true value.
	 */
	public static final String NAVIGATION_INVISIBLE_TRUE = NAVIGATION_INVISIBLE_ATTR+".true";
	/**
	 * the invisible attribute, false value.
	 */
	public static final String NAVIGATION_INVISIBLE_FALSE = NAVIGATION_INVISIBLE_ATTR+".false";

	/**
	 * the attribute containing a list of name-value parameters in the form:
	 * param1=value1;param2=value2
	 */
	public static final String NAVIGATION_TARGET_ATTR = "navigation.attributes.NavigationTarget";
	/**
	 * the attribute containing a list of name-value parameters in the form:
	 * param1=value1;param2=value2
	 */
	public static final String NAVIGATION_CONTEXT_ATTR = "navigation.attributes.NavigationContext";


	/**
	 * the attribute containing the priority of a navigation node when merge is taking place, in the presentation domain
	 */
	public static final String MERGE_PRIORITY = "com.sap.portal.navigation.MergePriority";

	/**
	 * indicating navigation Node's Pictogram Icon
	 */
	public static final String PICTOGRAM_ATTR = "com.torberel.portal.navigation.Pictogram" ;


	/**
	 * indicating navigation Node's QuickLink (other van the name, wich is always unique)
	 */
	public static final String NAVIGATION_QUICKLINK = "com.sap.portal.navigation.QuickLink";

	/**
	 * indicating that a folder node cannot have children
	 * (connector must return empty children for this node)
	 */
	public static final String IS_LEAF_ATTR = "com.sap.portal.navigation.IsLeaf" ;
	
	/**
	 * attribute for setting the prefix value for an app.
	 */
	public static final String NAVIGATION_EXTERNAL_CONNECTOR = "com.sap.portal.navigation.ExternalConnector";

	/**
	 * attribute for hierarchy filtering with only one iview
	 */
	public static final String DEFAULT_ENTRY_FOR_FOLDER = "com.torberel.portal.navigation.FolderEntry";

	/**
	 * attribute which indicates to a connector that it should fix the icon uri to be contextualized of the node according to
	 * the node's bean, which is in this case the connector node created by this connector.    
	 */
	 public static final String ICON_URI = "com.sap.portal.navigation.IconURI";

	/**
	 * merge id for navigational merge activated by personalization portal.
	 */
	public static final String PERSONALIZE_PORTAL_MERGE_ID = "PORTAL_PERSONALIZATION";

	/**
	* Start string for a merged name.
	*/
	public static final String MERGED_NAME_START = "merge(";

	/**
	* Delimiter string for items of a merged name.
	*/
	public static final String MERGED_ITEMS_SEPARATOR = "|";

	/**
	* End string for a merged name.
	*/
	public static final String MERGED_NAME_END = ")";


	//----------------------------------------------------------
	// request parameter names
	//----------------------------------------------------------

	/**
	* string for the navigation target parameter
	*/
	public static final String NAVIGATION_TARGET_PARAM = "NavigationTarget";

	/**
	* string for the navigation context parameter
	*/
	public static final String NAVIGATION_CONTEXT_PARAM = "NavigationContext";

	/**
	* string for the navigation dynamic title parameter
	*/
	public static final String DYNAMIC_TITLE_PARAM = "DynamicTitle";

	/**
	* string for the navigation mode parameter
	*/
	public static final String NAV_MODE_PARAM = "NavMode";

	/**
	* string for the history mode (back, forward) parameter
	*/
	public static final String HISTORY_MODE_PARAM = "HistoryMode";

	/**
	* The property containing the window id in the http request object. This is the property as it is set
	* by the session management
	*/
	public static final String WINDOW_ID_PARAM = "windowId";

	/**
	* string for the destination nav node path based on this navigation target
	* the expression in this parameter should include only the parts of the path after
	* the RelativeNavigation Base parameter (which contains the current location)
	*/
	public static final String RELATIVE_BASENAV_PARAM_NAME = "RelativeNavBase";


	/**
	* string for the levels up(clicks back) for base nav target
	*/
	public static final String RELATIVE_LEVELSUP_PARAM_NAME = "RelativeLevelsup";


	/**
	* string for the levels up(clicks back) for the pathlist in the base nav target
	*/
	public static final String RELATIVE_PATHLIST_PARAM_NAME = "RelativePathlist";

	 /**
	   * key for cache validation period, delivered in user envelope and retrieved by the NavigationConnector impl
	   */
	  public static final String CACHE_DURATION = "navigation.attributes.CacheDuartion";
	  /**
	   * key for cache duration, delivered in user envelope and retrieved by the NavigationConnector impl
	   */
	  public static final String CACHE_TTL = "navigation.attributes.CacheTTL";


	  /**
	   * key for connector prefix, delivered in user envelope and retrieved by the NavigationConnector impl
	   */
	  public static final String CONNECTOR_PREFIX = "navigation.attributes.ConnectorPrefix";

	/**
	 * String constast that all transformed nodes containing this string as their names belong to aportal node.
	 */
	public static final String DSM_NODE_NAME = "com.sap.portal.dsm.DSMPortalNode";
	
	/**
	 * String constatnt to denote that navigation after node should be added before personalize portal node.
	 */
	public static final String DEFAULT_BEFORE_ALL = "com.sap.portal.navigation.DefaultBeforeAll";
	
	/**
	 * String constatnt to denote that navigation after node should be added after personalize portal node.
	 */
	public static final String DEFAULT_AFTER_ALL = "com.sap.portal.navigation.DefaultAfterAll";
	
	/**
	 * 	String constant,name of the history parameter
	 */
	public static final String HISTORY_PARAM_NAME = "com.sap.portal.navigation.HistoryList";
	
	/**
	 * String constant, prefix for navigation url comming from external systems
	 */
	public static final String EXTERNAL_NAME_PREFIX = "navext";
	
	/**
	 * the name of the param containing the name of the previous navigation target.
	 */
	public static final String PREVIOUS_NAVIGATION_TARGET = "com.sap.portal.navigation.previousNavTarget";

	/**
	* Start string for a external name.
	*/
	public static final String  EXTERNAL_NAME_START = EXTERNAL_NAME_PREFIX + "(";

	/**
	* Delimiter string for items of a external name.
	*/
	public static final String EXTERNAL_ITEM_SEPARATOR = "|";

	/**
	* End string for a external name.
	*/
	public static final String EXTERNAL_NAME_END = ")";

 /**
  * Externel Connector key  (inovkes an external connector in case of multiple connectors)
  */
 public static final String  EXTERNAL_CONNECTOR_KEY = "com.sap.portal.navigation.externalConnectorKey";
 
 /**
  * The navigation mechnism attribute. Will be used by our UI components in order to check in which
  * navigation mechanism we currently work.
  */
 public static final String NAVIGATION_MECHANISM = "com.sap.portal.navigation.navigationMechanism";

 /**
  * The navigation event based paprameter
  */
 public static final String EVENT_NAVIGATION = "EventBasedNavigation";

 /**
  * The navigation non event navigation Id
  * 
  * Hint: This id tells the navigation evet service to NOT interact with the tree expansion in case
  *       the client move away
  */
 public static final String DISABLE_EVENT_NAVIGATION = "disableEventBasedNavigation";

 	/**
	 * Param Cache, name of the cache discriminator
	 */
	public static final String CACHE_DISCRIMINATOR_PARAM_NAME = "com.sap.portal.navigation.cache.connector.discriminator";
	

	/**
	 * Stop caching flag
	 */
	public static final String IGNORE_NAVIGATION_CACHE_FLAG = "com.sap.portal.navigation.cache.ignoreCacheFlag";

  /**
   * An attribute name which indicates whether a navigation node and its sub hierarchy is cacheable.
   */
  public static final String NAVIGATION_HIERARCHY_METADATA_ATTR = "com.sap.portal.navigation.NavigationHierarchyMetadata";
  /**
   * A value for the NAVIGATION_HIERARCHY_METADATA_ATTR attribute indicating a cacheable navigation hierarchy
   */
  public static final String NAVIGATION_HIERARCHY_METADATA_ATTR_CACHEABLE_VALUE = "Cacheable";
  /**
   * A value for the NAVIGATION_HIERARCHY_METADATA_ATTR attribute indicating a non cacheable navigation hierarchy.
   */
  public static final String NAVIGATION_HIERARCHY_METADATA_ATTR_NON_CACHEABLE_VALUE = "Non-Cacheable";

	/**
	 * Navigation Lock - Internal Naming Constants !
	 */
	public static final String NAVIGATION_LOCK = "navigation_lock";
  
  
  /**
   * number of levels to retrieve.
   */
  public static final String NAVIGATION_LEVELS_ATTRIBUTE = "com.sap.portal.navigation.levels";
  
  /**
   * Parameters for filtering only those iviews assigned to the role of \"desktop view\"
   * The request parameter name
   */
  public static final String FILTER_DESKTOP_ENABLED = "FilterbyDesktopView";

  /**
   * The value of the internal attribute
   */
  public static final String DESKTOP_FILTER_MODE = "desktopFilterMode";

  /**
   * The INCLUDE filter - filter only by the VIEWIDs listed in the request
   */
  public static final String FILTER_VIEW_ID_LIST = "filterViewIdList";
  /**
   * The EXCLUDE filter, filter by everything but the VIEWIDs listed
   */
  public static final String FILTER_VIEW_EXCLUDED_ID_LIST = "FilterByExcludedFilterIDs";
  
  /**
   * The constant for the AFP multi value name + delimiter //Hint -we also assume that the containing iviews has this delimiter in the hierarchy
  */
    public static final String NAVIGATION_VIEW_ATTRIBUTE = "com.sap.portal.navigation.view";
    /**
   *  The string delimiting the different values
  */
    public static final String NAVIGATION_VIEW_ATTRIBUTE_SEPARATOR = ";";


	  /**
	   * param cache, static constant representing the used connectors 
	   */
	public static final String USED_CONNECTORS = "used_connectors";
	
	/**
	 * attribute which sets whether to add supportInitialNavNodesFilter to personalization node links, boolean value.
	 */
	public static final String SUPPORT_PERSONALIZE_INITIAL_NODES = "com.sap.portal.navigation.supportInitialNavNodesFilter";
	
	/**
	 * the name of the URL parameter used to specify that the client supports the personalized initial nodes filter.
	 */
	public static final String SUPPORT_PERSONALIZE_INITIAL_NODES_ATTR = "supportInitialNavNodesFilter";
	
	/**
	 * attribute which sets whether the user switched from personalize portal so that 
	 * updateNavigation will also be called upon back to the page.
	 */
	public static final String NAVIGATION_DOCKED_ATTR = "com.sap.portal.navigation.isDocked";

	/**
	 * key of the user's locale.
	*/
	public static final String USER_LOCALE = "UserLocale";

	/**
	 * key of the tabset of the initial nodes.
	*/
	public static final String TABSET_ID = "TabsetId";
	
	/**
	 * Tabset id value that selects every tabset rather than a single one.
	 */
	public static final String TABSET_ALL = "ALL";
	
	/**
	 * Configuration keys for the tabset feature. The minimum size is read as a property value.
	 */
	public static final String TABSETS_ENABLED = "portal.navigation.tabsets.enabled";
	
	public static final String TABSETS_MIN_SIZE = "portal.navigation.tabsets.minsize";
	
	/**
	 * Attribute that bypasses the tabset-based initial nodes filter.
	 */
	public static final String IGNORE_INITIAL_NODES_FILTER = "com.sap.portal.navigation.ignoreTabsets";
	  
  /**
   * param for framework version.
   */
   public static final String FRWK_TYPE = "frameworkType";
   /**
    * Values expected for the frameworkType parameter.
    */
   public static final String AFP = "afp";
   public static final String UFP = "ufp";
   
   /**
    * Parameter name plus a generic "default" value.
    */
   public static final String AFP_DEBUG_MODE = "afpDebugMode";
   public static final String DFLT = "default";
  /**
   * Attribute holding the desktop title.
   */
  public static final String DESKTOP_TITLE_PARAM = "com.sap.portal.navigation.DesktopTitle";

	 /**
	  * all possible navigation parameters
	  */
	 public static String[] NAVIGATION_PARAMETERS = {   HISTORY_MODE_PARAM,
														"NavPathUpdate",
														"buildTree", 
														WINDOW_ID_PARAM, 
														"CurrentWindowId",
														"standAlone", 
														NAVIGATION_TARGET_PARAM, 
														NAVIGATION_CONTEXT_PARAM, 
														"InitialNodeFirstLevel", 
														QUICKLINK_PARAM,
														NAV_MODE_PARAM, 
														"ExecuteLocally",
														SUPPORT_PERSONALIZE_INITIAL_NODES_ATTR,
														TABSET_ID,
														"PrevNavTarget",
														"DrillDownLevel",
														RELATIVE_BASENAV_PARAM_NAME, 
														RELATIVE_LEVELSUP_PARAM_NAME, 
														RELATIVE_PATHLIST_PARAM_NAME,
														"UsePost",
														"SessionKeysAvailable"
														 };
}
