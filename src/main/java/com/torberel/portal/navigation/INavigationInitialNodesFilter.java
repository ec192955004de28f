package com.torberel.portal.navigation;

import java.util.Hashtable;

/**
 * Filter applied to the initial navigation nodes.
 */
public interface INavigationInitialNodesFilter
{
  
	/**
	 * Method with which to do the filtering itself.
	 */
  public NavigationNodes doFilter(NavigationNodes initialNodes,Hashtable htParams ) ;
  
}
