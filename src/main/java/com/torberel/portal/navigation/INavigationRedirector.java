package com.torberel.portal.navigation;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 *
 * INavigationRedirector
 *
 * an interface which denotes a navigationredirector.
 * a navigation redirector takes a url (usually a real portal navigation url)
 * and returns a url which denotes the real navigation url to which to redirect (again, using real navigation urls)
 */
public interface INavigationRedirector
{
  /**
   * The result carries both the target URL and the connector prefix that resolves it.
   */
  public INavigationRedirectorResult redirect(String url, Hashtable environment) throws NamingException;
}
