package com.torberel.portal.pcd.gl;

/**
 * One entry of a PCD ACL: a permission of a principal.
 */
public interface IAclEntry {

  public Object getPrincipal();

  public String getPermission();

  public boolean isAllowed(String permission);

  public boolean isInherited();

  /**
   * Returns the entry type of the com.torberel.portal.acl package, not this interface.
   */
  public com.torberel.portal.acl.IAclEntry getServiceAclEntry();
}
