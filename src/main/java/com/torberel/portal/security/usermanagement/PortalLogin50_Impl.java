/*
 * Adapts the UME authenticator to the portal login interface as a lazily created singleton. To
 * find the logged-in user, it asks the authenticator for the current UME user and converts it
 * through UserFactory into the portal user type. Every other method throws
 * UnsupportedOperationException, whatever its arguments.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.toolkit.login.Credentials;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalLogin50_Impl implements IPortalLogin {

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/PortalLogin50_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

  /**
   * Shared by all instances and keyed by the version string; it logs failures from getLoggedInUser
   * at info level.
   */
  private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

  private com.sap.security.api.UMFactory umFactory = null;
  private static IPortalLogin _instance = null;

  /**
   * The first call builds the only instance and later calls return that same object; the method
   * and the inner block both lock on the class, so concurrent first calls cannot create two.
   */
  public static synchronized IPortalLogin getInstance() {
    if (_instance == null) {
      synchronized (PortalLogin50_Impl.class) {
        if (_instance == null) {

          _instance = new PortalLogin50_Impl();

        }
      }
    }
    return _instance;
  }

  private PortalLogin50_Impl() {
    umFactory = com.sap.security.api.UMFactory.getInstance();
  }

  /*
   * Returns the logged in user
   */
  public IUser getLoggedInUser(HttpServletRequest request, HttpServletResponse response, String authScheme) {
    com.sap.security.api.IUser umeUser = null;
    IUser ep5User = null;
    try {
      // get logged in user
      umeUser = com.sap.security.api.UMFactory.getAuthenticator().getLoggedInUser(request, response);
      if (umeUser != null) {
        ep5User = ((UserFactory) UserFactory.getInstance()).getEP5User(umeUser);
      }
    } catch (UserManagementException ex) {
      mTrace.infoT("getLoggedInUser", ex);
      // The checked exception becomes an unchecked one that carries only the message, so callers
      // need no throws clause.
      throw new UserManagementRuntimeException(ex.getMessage());
    }
    return ep5User;
  }

  /**
   * No more supported
   */
  public Credentials getRequiredCredentials(HttpServletRequest request, String authScheme) throws UserManagementException {
    throw new UnsupportedOperationException("getRequiredCredentials no more supported");
  }

  /**
   * No more supported
   */
  public IUser login(HttpServletRequest request, HttpServletResponse response, String authScheme) throws UserManagementException {
    throw new UnsupportedOperationException("login no more supported");
  }

  /**
   * No more supported
   */
  public void logout(HttpServletRequest request,

                     HttpServletResponse response) {
    throw new UnsupportedOperationException("logout no more supported");
  }

  /**
   * No more supported
   */
  public Calendar getTicketExpiration(String ticket) throws UserManagementException {
    throw new UnsupportedOperationException("getTicketExpiration no more supported");
  }

  /**
   * Like its neighbours, this method rejects every call, whatever the system name.
   */
  public void setR3ReferenceSystem(String sysname) {
    throw new UnsupportedOperationException("setR3ReferenceSystem no more supported");
  }

  /**
   * No more supported
   */
  public String getR3ReferenceSystem() {
    throw new UnsupportedOperationException("getR3ReferenceSystem no more supported");
  }

  /**
   * No more supported
   */
  public String getSuperAdminToken() {
    throw new UnsupportedOperationException("getSuperAdminToken no more supported");
  }
}
