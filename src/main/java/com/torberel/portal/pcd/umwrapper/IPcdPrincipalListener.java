package com.torberel.portal.pcd.umwrapper;

import javax.naming.NamingException;

/**
 * Is told when principals are added to or removed from the user management.
 */
public interface IPcdPrincipalListener {

  /**
   * Receives only the principal name, not a principal object or an id.
   */
  public void principalAdded(String principalName) throws NamingException;

  public void principalRemoved(String principalName) throws NamingException;
}
