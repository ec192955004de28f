package com.torberel.portal.prt.connection;

/**
 * Runs the portal request cycle for a request and its response.
 */
public interface IPortalRequestManager
{
  /**
   * run the request cycle
   * 
   * @param aRequest
   * @param aResponse
   * @return true, if all of the request has been processed, false, if the request has already been processed (e.g. redirected)
   */
  public boolean runRequestCycle(IPortalRequest aRequest, IPortalResponse aResponse);
  
}
