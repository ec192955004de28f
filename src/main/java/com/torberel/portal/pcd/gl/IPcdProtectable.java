package com.torberel.portal.pcd.gl;

import javax.naming.NamingException;

/**
 * A PCD object protected by an ACL.
 */
public interface IPcdProtectable {

  public IAclHandle getAclHandle() throws NamingException;

  /**
   * Declares NamingException, so a permission check can fail rather than answer false.
   */
  public boolean hasPermission(String permission) throws NamingException;
}
