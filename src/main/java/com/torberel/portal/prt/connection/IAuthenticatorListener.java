package com.torberel.portal.prt.connection;

import javax.servlet.http.HttpServletRequest;

/**
 * Listener notified by the IConnectionAuthenticator on login and logout.
 */
public interface IAuthenticatorListener
{
  /**
   * The login event.
   * 
   * @param aRequest
   *          HttpServletRequest
   * @param anObject
   *          Object
   */
  public void login(HttpServletRequest aRequest, Object anObject);

  /**
   * The logout event.
   * 
   * @param aRequest
   *          HttpServletRequest
   * @param anObject
   *          Object
   */
  public void logout(HttpServletRequest aRequest, Object anObject);

}
