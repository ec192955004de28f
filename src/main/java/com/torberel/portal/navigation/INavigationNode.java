package com.torberel.portal.navigation;

import java.util.Hashtable;
import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.NoSuchAttributeException;

/**
 *
 * interface INavigationNode
 *
 * representation of a node in the navigation tree.
 * note - the node may be marked invisible.
 */
public interface INavigationNode
{
  /**
   * Throws NoSuchAttributeException instead of returning null when the attribute is absent.
   */
  public Object getAttributeValue(String attr) throws NoSuchAttributeException;

  /**
   * Locale-aware variant for attributes with language-dependent values.
   */
  public Object getAttributeValue(String attr, Locale locale) throws NoSuchAttributeException;

  public String getTitle(Locale locale);
  
  public String getDescription(Locale locale);
  
  public String getName() ;
  
  public String getHashedName() ;

  public NamingEnumeration listBindings(String attr, String name) throws NamingException  ;
  
  /**
   * returns a NavigationNodes representing the children for this node.
   * Note : No filtering is made on the NavigationNodes collection.
   * this means that invisible nodes will be returned with the rest.
   */
  public NavigationNodes getChildren() throws NamingException;

  /**
   * Environment variants of the traversal methods let the caller pass a per-request context. The
   * no-argument forms omit it.
   */
  public NavigationNodes getChildren(Hashtable environment) throws NamingException;

  /**
   * returns the visible children of the node.
   * filtering of invisible children is done
   */
  public NavigationNodes getChildrenWithInivisible() throws NamingException;

  /**
   * Despite the name, the interface comment says this returns only the visible children.
   */
  public NavigationNodes getChildrenWithInivisible(Hashtable environment) throws NamingException;

  /**
   * returns a list of children before any merge operation.
   */
  public NavigationNodes getChildrenBeforeMerge() throws NamingException;
  
  /**
   * returns a list of children before any merge operation.
   */
  public NavigationNodes getChildrenBeforeMerge(Hashtable environment) throws NamingException;
  
  /**
   * returns whether this node has a child or not (only visible ones).
   */
  public boolean hasChildren() throws NamingException;

  public boolean hasChildren(Hashtable environment) throws NamingException;

  /**
   * The flag decides whether an invisible child counts as a child.
   */
  public boolean hasChildren(boolean returnInvisibleChild) throws NamingException;

  public boolean hasChildren(Hashtable environment,boolean returnInvisibleChild) throws NamingException;

  /**
   * returns the first visual child of this node.
   * If no visual child is found, returns the first child of this node
   */
  public INavigationNode getFirstChild() throws NamingException; // if no visible child found, then the first child is returned.

  public INavigationNode getFirstChild(Hashtable environment) throws NamingException;

  public INavigationNode getDefaultNode() throws NamingException;

  public INavigationNode getDefaultNode(Hashtable environment) throws NamingException;

  public NavigationNodes getRelatedSeeAlsoNodes() throws NamingException  ;

  public NavigationNodes getRelatedSeeAlsoNodes(Hashtable environment) throws NamingException  ;

  public NavigationNodes getRelatedTargetNodes() throws NamingException ;

  public NavigationNodes getRelatedTargetNodes(Hashtable environment) throws NamingException ;
  

  public NamingEnumeration getRelatedNavigationEntities() throws NamingException ;
  
  public NamingEnumeration getRelatedNavigationEntities(Hashtable environment) throws NamingException;

  public NavigationNodes getRelatedNavigationEntitiesNodes() throws NamingException;

  public NavigationNodes getRelatedNavigationEntitiesNodes(Hashtable environment) throws NamingException;

  /**
   * Used to order nodes. See MERGE_PRIORITY for merge ordering.
   */
  public double getPriority();

  /**
   * Returns one of the TYPE_* codes in INavigationConstants.
   */
  public int getVisualizationType();

  public boolean isLaunchable();
  
  public boolean isLaunchable(Hashtable environment);

  public String getLaunchURL();

  /**
   * Returns REGULAR_TARGET or DRAGANDRELATE_TARGET from INavigationConstants.
   */
  public int getDragRelate() ;

  /**
   * The drop handler accessors may throw UnsupportedOperationException for nodes without drag and
   * relate support.
   */
  public String getDropJScript() throws UnsupportedOperationException;
  
  public String getDropJScriptId() throws UnsupportedOperationException;

  public String getDropPRTEvent() throws UnsupportedOperationException;

  /**
   * Returns one of the SHOW_* codes in INavigationConstants.
   */
  public int getShowType();

  public boolean isMergible();
  
  /**
   * Meaningful only when isMergible() is true. Other nodes may throw.
   */
  public String getMergeID() throws UnsupportedOperationException;

  /**
   * External window settings apply to the external show types and may be unsupported otherwise.
   */
  public String getWindowName() throws UnsupportedOperationException;

  public int getExtWindowHeight() throws UnsupportedOperationException;

  public int getExtWindowWidth() throws UnsupportedOperationException;

  /**
   * Prefix of the connector that produced this node, matching the part before "://" in its
   * locator.
   */
  public String getNavConnectorNamePrefix();



  /*gets another Navigation node, checks to see if its the same node
    if the root is not the same but the path to the node is the same returns true.*/
  public boolean contains(INavigationNode node);

  
  /**
	 * checks if the given node is a predecesar of the current node.
	 */
	public boolean contains(String nodeName);

  
  /**
   * resolves a collection.
   */
  public INavigationNode getCollection(String name) throws NamingException;

 
  
  /**
   * retrieves all collectins in the database (usually this will return all collections which are related to portal role
   * attached to the user, but in a global configuration manner it really depends on the connector)
   */
  public NavigationNodes getAllCollections(Hashtable env) throws NamingException;

  
  /**
   * repository manager interface 
   */
  public INavigationNode getExternalIview(String iviewName) throws NamingException;
 
  /**
   * 	returns all exteral iviews which are attached to the user environment. Uses the INavigationPortalService to resolve
   * 	external iviews. 
   * 	When this method is being called, the connector knows to set the prefix on each internal and external iview
   * 	(so we get into resource manager cache only the prefixed trasformed name and treat that correctly
   * 	for all kind of nodes and methods)
   */
  public NavigationNodes getAllExternalIviews(Hashtable env) throws NamingException;

}
