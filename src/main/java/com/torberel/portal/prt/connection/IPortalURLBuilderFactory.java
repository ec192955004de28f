/*
 * Declares a factory that returns a URL builder for a named navigation service.
 */
package com.torberel.portal.prt.connection;

public interface IPortalURLBuilderFactory
{
  public IPortalURLBuilder newInstance(String aNavigationServiceName);
  
}
