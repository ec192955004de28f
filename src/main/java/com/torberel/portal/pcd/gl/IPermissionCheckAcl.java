package com.torberel.portal.pcd.gl;

import java.util.List;

/**
 * The ACL that decides the permission checks of an object: its own or an inherited one.
 */
public interface IPermissionCheckAcl {

  /**
   * Raw List types, so entries and owners need a cast when read.
   */
  public List getAclEntries();

  public List getOwners();

  /**
   * user is an Object, so the principal's type is left to the implementation.
   */
  public boolean isAllowed(Object user, String permission);

  public String getObjectId();
}
