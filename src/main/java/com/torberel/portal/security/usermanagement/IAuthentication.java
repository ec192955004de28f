package com.torberel.portal.security.usermanagement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * getLoggedInUser may return null, while forceLoggedInUser falls back to user_anonymous. Callers
 * that need a non-null user should use forceLoggedInUser.
 */
public interface IAuthentication {

  /**
   * Retrieves a logged in user from the server.
   * @param request Client->Server request
   * @param response Server->Client response
   * @return The user object having been retrieved, may be null
   */
  public IUser getLoggedInUser( HttpServletRequest request, HttpServletResponse response );

  /**
   * Retrieves a logged in user from the server. If there is no current user the returned user will be
   * user_anonymous. If this user should be stored and retrieved from the remote session, he should be also
   * stored in the local cache on the client side.
   * @param request Client->Server request
   * @param response Server->Client response
   * @return The user object having been retrieved.
   */
  public IUser forceLoggedInUser( HttpServletRequest request, HttpServletResponse response );
  
  /**
   * Removes logged in user from any persistence.
   * @param request Client->Server request
   * @param response Server->Client response
   */
  public void logout( HttpServletRequest request, HttpServletResponse response );

}
