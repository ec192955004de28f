package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.Pcd;

/**
 * Thin wrapper around a service ACL entry; every getter reads from the wrapped entry each time it
 * is called.
 */
public class AclEntry implements IAclEntry {

  private com.torberel.portal.acl.IAclEntry aclEntryImpl = null;

  public AclEntry(com.torberel.portal.acl.IAclEntry aclEntryImpl) {
    this.aclEntryImpl = aclEntryImpl;
  }
  /**
   * Getter for principal.
   * @return Principal (user ID or role ID) of the ACE
   */
  public Object getPrincipal() {
    Object principalId = null;
    principalId = this.aclEntryImpl.getPrincipal();
    return principalId;
  }
  /**
   * Getter for permission.
   * @return Permission of the ACE
   */
  public String getPermission() {
    String permission = null;
    String permissionNew = null;
    permission = this.aclEntryImpl.getPermission();
    // use the updated permission name, if there is one
    permissionNew = Pcd.getInstance().getUpdatedPermissionName(permission);
    if ( permissionNew != null ) permission = permissionNew;
    return permission;
  }
  /**
   * Returns whether this ACE implies the asked for permission.
   * @param permission Permission to be asked for.
   * @return boolean value whether this ACE implies the asked for permission.
   */
  public boolean isAllowed(String permission) {
    boolean isAllowed = false;
    isAllowed = this.aclEntryImpl.isAllowed(permission);
    return isAllowed;
  }

  public boolean isInherited() {
    boolean inherited = false;
    inherited = this.aclEntryImpl.isInherited();
    return inherited;
  }

  /**
   * Acl.removeAclEntry needs this to hand the unwrapped entry back to the service.
   */
  public com.torberel.portal.acl.IAclEntry getServiceAclEntry() {
    return aclEntryImpl;
  }

}
