package com.torberel.portal.acl;

/**
 * One entry of an access control list: a permission granted to a principal.
 */
public interface IAclEntry {

  public Object getPrincipal();

  public String getPermission();

  /**
   * Only the permission is passed, because the entry already fixes its principal.
   */
  public boolean isAllowed(String permission);

  public boolean isInherited();
}
