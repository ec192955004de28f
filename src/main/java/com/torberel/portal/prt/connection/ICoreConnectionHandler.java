package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.dispatcher.IDispatcherContext;

/**
 * Handler to get the request context before and after the user management is done at the very beginning of a portal request cycle. This
 * handler is not used for content relevant modifications. That should be done by request handlers.
 */
public interface ICoreConnectionHandler {
  /**
   * the user management is done at this point. the user context can be modified before the user authorization and entitlements are
   * checked.
   * 
   * @param context
   */
  public abstract void beforeUM(IDispatcherContext context);

  /**
   * everything is done already now. You should read only the information about the user context from the request here
   * 
   * @param aRequest
   */
  public abstract void beforeRequestCycle(IPortalRequest aRequest, IPortalResponse aResponse);

  /**
   * all content relevant modifications should be made before this method is called
   * 
   * @param aRequest
   */
  public abstract void afterRequestCycle(IPortalRequest aRequest, IPortalResponse aResponse);

}
