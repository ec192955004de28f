/*
 * A WrappedUser that always reports itself authenticated and fetches its full user record from the
 * default user factory.
 */
package com.torberel.portal.security.usermanagement;

public class AuthenticatedWrappedUser extends WrappedUser {

  private static final Logger logger = new Logger(Logger.MSG_WARN, "AuthenticatedWrappedUser");


  public AuthenticatedWrappedUser(String uid) {
    super(uid);
  }

  public boolean isAuthenticated()
  {
    return true;
  }


  public ILogonDataBroker getMappingInfo() {
    IUser user;
    try {
      WPUserFactory factory = (WPUserFactory) UMFactory.getInstance().getDefaultFactory();
      user= factory.getUserInternal(getId());
    } catch (UserManagementException e) {
      user=null;
      e.printStackTrace();
      logger.log("Exception " + e+ " occured", Logger.MSG_ERR);
    }
    // Null if the lookup throws; a found user must implement ILogonDataBroker or the cast fails.
    return (ILogonDataBroker)user;
  }

}
