/*
 * Declares the navigation node lookup service, keyed by a plain context table. It returns initial
 * nodes with or without invisible ones, single nodes by locator, quick link or first position, and
 * several nodes from a vector of paths. It also maps between original and hashed node names. Only
 * the two initial-node lookups and the parent-name lookup declare NamingException.
 */
package com.torberel.portal.navigation;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;

/**
 *
 * interface INavigationService
 *
 * a navigation service api.
 */
public interface INavigationService
{
  /**
   * The trailing marker tells Eclipse not to treat this literal as translatable text.
   */
  public static final String KEY = "com.sap.portal.navigation.service.navigation"; //$NON-NLS-1$

  public NavigationNodes getInitialNodes(Hashtable plainContext) throws NamingException;

  public NavigationNodes getInitialNodesWithInivisible(Hashtable plainContext) throws NamingException;

  public INavigationNode getNode(Hashtable plainContext, String locator);
  
  public INavigationNode getFirstNode(Hashtable plainContext);

  public NavigationNodes getNodes(Hashtable plainContext, Vector nav_paths, boolean getInivisible);

  public INavigationNode getNodeByQuickLink(Hashtable plainContext, String quickLink);
  
  public String getNavigationNodeHashedName(Hashtable plainContext, String originalName);

  public String getNavigationNodeOriginalName(Hashtable plainContext, String hashedName);

  public INavigationCacheManager getNavigationCacheManager();

  /**
   * retrieves the parent name of the specified locator
   * @param plainContext
   * @param name
   */
  public String getNavNodeParentName(Hashtable plainContext, String name) throws NamingException;
}
