package com.torberel.portal.navigation;

import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.NoSuchAttributeException;

/**
 * This class represents a physical node inside the navigation tree
 * which belongs to some connector. 
 *
 */
public interface INavigationConnectorNode extends INavigationConstants {

	/**
	 * This flag is used in the calls to the listBindings method for signaling that
	 * back resource children are required
	 */
	public static final String NAVIGATION_GET_CHILDREN  = "navigation.getChildren";

	/**
	 * This flag is used in the calls to the listBindings method for signaling that
	 * the first back resource child is required
	 */
	public static final String NAVIGATION_GET_FIRST_CHILD  = "navigation.getFirstChild";

	/**
	 * This flag is used in the calls to the listBindings method for signaling that
	 * see also related entries are required
	 */
	public static final String NAVIGATION_GET_RELATED_SEE_ALSO  = "navigation.getRelatedSeeAlso";

	/**
	 * This flag is used in the calls to the listBindings method for signaling that
	 * drag and relate targets are required
	 */
	public static final String NAVIGATION_GET_RELATED_DR_TARGETS  = "navigation.getRelatedDRTargets";

	/**
	 * This flag is used in the calls to the listBindings method for signaling that
	 * nav entities related are required
	 */
	public static final String NAVIGATION_GET_RELATED_NAV_ENTITIES  = "navigation.getRelatedNavEntities";

	/**
	 * this is the name of the attribute that is used to check whether the node is
	 * invisible or not. If this attribute exists and is set to true the
	 * node is invisible.
	 * If this attribute is not set it is not invisible 
	 */
	public static final String NAVIGATION_INVISIBLE_ATTR = "navigation.attributes.invisible";

	/**
	 * This is the name of the attribute that is used to check whether the node is
	 * a folder of that specialized folder type which needs to have a default
	 * page that it opens.
	 * If this attribute exists we retrieve the additional "existence" of an attribute
	 * with the name specified
	 * if this attribute is not set it is undefined 
	 */
	public static final String NAVIGATION_DEFAULT_FOLDER_PAGE_ATTR = "com.torberel.portal.navigation.FolderEntry";
	/**
	   * Retrieves a list of bindings that are available inside the current node
	   * according to the flag that have been defined in the parameter.
	   * 
	   * @param flag This flag can be one of the NAVIGATION_GET_CHILDREN, 
	   * NAVIGATION_GET_FIRST_CHILD, NAVIGATION_GET_RELATED_SEE_ALSO, 
	   * NAVIGATION_GET_RELATED_DR_TARGETS, INavigationConstants.TOP_NAVIGATION_SEPARATOR -
	   * the separator that identifies the end of the bindings to be listed or
	   * additional flags that might marke added by specialized versions of the interface
	   * For each of this flags the implementation of the getChildren method needs to
	   * have a specific returning list that does not mix entities together.
	   * 
	   * @throws NamingException
	   */
	NamingEnumeration listBindings(String flag, String findData) throws NamingException;

	/** 
     * This method retrieves a data attribute for the node.
     * The implementation might implement marginally or very thoroughly
     * the number of attributes that can be retrieved for a node.
     * The attributes might contain all data from session information to user preferences,
     * layout and properties of the node.
     *
     * @param attributename
     *
     * @return the attribute value
     *
     * @throws NoSuchAttributeException
     * 
     * @exception NoSuchAttributeException
     */
	Object getAttributeValue(String attributename) throws NoSuchAttributeException;
	
	
	/** 
     * This method retrieves a data attribute for the node.
     * The implementation might implement marginally or very thoroughly
     * the number of attributes that can be retrieved for a node.
     * The attributes might contain all data from session information to user preferences,
     * layout and properties of the node.
     * 
     * This variation of the call enables to use this method for localization.
     *
     * @param attribute
     * @param locale
     * 
     * @return A object that is an attribute found for the current node under the
     * specific name.
     *
     * @throws NoSuchAttributeException If the attribute is not known
     * 
     * @exception NoSuchAttributeException
     */
	Object getAttributeValue(String attribute, Locale locale) throws NoSuchAttributeException;
	
	
	/**
     * Tells whether the node is launchable (i.e. describes an end-user application)
     * Since the method is considered to be present in all implemenations even if they
     * do not have the meaning of a applications the method needs to be present and have
     * some neutral given defaults
     * 
     * @return true if the node is launchable
     */
	boolean isLaunchable();


   	/**
   	 * Returns the Title that can be associated with a node.
   	 * The value might need to correspond to a valid entity like iview name
   	 * for the node
   	 * 
   	 * @param locale
   	 * 
   	 * @return the title
   	 */
	String getTitle(Locale locale);

   	/**
   	 * returns the description for current locale
   	 * 
   	 * @param locale the locale in which the description are compared
   	 * 
   	 * @return The local description for the node
   	 */
	String getDescription(Locale locale);


	/**
	 * Returns the navigation target for the current node that is an URL string. 
	 *
	 * @param params This string is used to recieve the input paramaeters according to which
	 * the launch info should be generated.
	 * 
	 * @return The result is a String value of the navigation target url.
	 */
	String getLaunchURL(String params);

    
	
    /** 
     * This method returns the prioroty that is supplied.
     * This relative values are valide only among nodes that belong
     * to the same parent.
     */
    double getPriority();

    /**
     * Returns the node's visualization type, e.g.
	 * VISUALIZE_CHILDREN, VISUALIZE_REFERENCES, VISUALIZE_CHILDREN_AND_REFERENCES,
	 * VISUALIZE_NONE, etc.
	 * If this flag is not implemented by the node it will be responsible to return
	 * a valide value
	 * @return int visualization type
	 */

    public int getVisualizationType();
	
	/**
	* Returns the DnR flag that can be one of the DRAG_VERB, RELATE_VERB, 
	* DR_HEURISTIC_VERB, DR_DISABLED
	* 
	* @return the drag and relate flag
	*/

    public int getDragRelate();    
   
    
	/**
	* Returns if the node is mergable or not.
	* 
	* @return Returns true/false
	*/    
    
    
	public boolean isMergible();
    	

	/**
	* Return this node's merge id.
	* 
	* @return the merge id
	* @throws UnsupportedOperationException In case that this NavigationNode is not mergable.
	*/

	String getMergeID() throws UnsupportedOperationException;



	/**
	* Returns the jscript for this target type.
	* @param targetType 
	* @return String value
	* @throws UnsupportedOperationException In case that the target type is not supported.
	*/
	public abstract String getJScript(String targetType) throws UnsupportedOperationException;

	/**
	* Returns the jscript Id for this target type.
	* @param targetType
	* @return String value
	* @throws UnsupportedOperationException In case that the target type is not supported.
	*/
	public abstract String getJScriptId(String targetType) throws UnsupportedOperationException;


	/**
	* Returns the PRT event for this target type.
	* @param targetType
	* @return String value
	* @throws UnsupportedOperationException In case that the target type is not supported.
	*/
	public abstract String getPRTEvent(String targetType) throws UnsupportedOperationException;
	
	
	/**
	* Returns this node's show type.
	* @return one of static flags SHOW_UNKOWN, SHOW_INPLACE, SHOW_NEWBROWSER, SHOW_STATIC
	*/
	public abstract int getShowType();


	/**
	* Returns this node's extended window name.
	* 
	* @return Returns this node's extended window name.
	* @throws UnsupportedOperationException If this node is not on a ext. window.
	*/
	
	public abstract String getWindowName()
								   throws UnsupportedOperationException;




	/**
	* Returns Real Extended Window hight, according to the ext. win configuration (in collection etc..),
	* and not according to the definition in the separate NavigationNode property file.
	* @return int
	* @throws UnsupportedOperationException If this node is not on a ext. window. 
	*/
	public abstract int getExtWindowHeight()
									throws UnsupportedOperationException;


	/**
	* Returns Real Extended Window width, according to the ext. win configuration (in collection etc..),
	* and not according to the definition in the separate NavigationNode property file.
	* @return int
	* @throws UnsupportedOperationException If this node is not on a ext. window/
	*/
	public abstract int getExtWindowWidth()
								   throws UnsupportedOperationException;
}
