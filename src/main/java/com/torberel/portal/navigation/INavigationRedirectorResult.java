/*
 * Holds the prefix and URL that INavigationRedirector.redirect returns.
 */
package com.torberel.portal.navigation;

public interface INavigationRedirectorResult
{

  public String getPrefix();

  public String getURL() ;
}
