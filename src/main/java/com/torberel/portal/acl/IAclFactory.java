package com.torberel.portal.acl;

import java.util.List;

/**
 * Gives the ACL manager and registers the permissions and their members.
 */
public interface IAclFactory {

  public IAclManager getAclManager();

  /**
   * The new permission is registered together with the list of permissions it contains.
   */
  public void registerPermission(String newPermission, List containedPermissions);

  public boolean addPermissionMembers(String permission, List members);

  public String getOwnerPermissionName();
}
