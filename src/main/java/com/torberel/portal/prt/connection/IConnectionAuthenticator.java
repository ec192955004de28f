package com.torberel.portal.prt.connection;

import com.sap.security.api.IUser;
import com.torberel.portal.prt.session.IUserContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Manages user and logon information
 */
public interface IConnectionAuthenticator
{
  /**
   * indicates that no logon is performed for this user. security flag
   */
  public static final String PRT_UM_FORCE_CREDENTIALS_LOGON = "prt_um_force_credentials_logon";

  /**
   * get a user context that is based a authentication and user manager information
   * 
   * @param aRequest
   *          the servlet request to check if there is a logon user set
   * @return the user context
   */
  public IUserContext getLoggedInUser(HttpServletRequest aRequest, HttpServletResponse aResponse);

  /**
   * get a user context for an anonymous user
   * 
   * @return the anonymous user context
   */
  public IUserContext getAnonymousUser();

  /**
   * logs on the user
   * 
   * @return the logged on user context if the user could be authenticated
   */
  public IUserContext login(HttpServletRequest aRequest, HttpServletResponse aResponse, String aUser);

  /**
   * Handling logout stuff.
   * 
   * @param aRequest
   * @param aResponse
   */
  public void logout(HttpServletRequest aRequest, HttpServletResponse aResponse);

  /**
   * register a listener
   * 
   * @param anAuthenticatorListener
   *          the listener to register
   * @see IAuthenticatorListener
   */
  public void register(IAuthenticatorListener anAuthenticatorListener);

  /**
   * remove a listener
   * 
   * @param anAuthenticatorListener
   *          the listener to remove
   * @see IAuthenticatorListener
   */
  public void unregister(IAuthenticatorListener anAuthenticatorListener);
  
  /**
   * get a user context for the given credentials
   * 
   * @param credentials
   *          the user
   * @return the specific user context determined by the given credentials
   */
  public IUserContext getUserContext(IUser credentials);
 
}
