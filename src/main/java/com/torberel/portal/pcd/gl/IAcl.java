/*
 * Declares the changeable ACL of a PCD object on top of the permission-check view it extends:
 * owners, entries, reset, a prepare and commit pair, and observer registration. The methods that
 * change owners or entries, and resetAcl, take the acting user first and declare
 * PermissionControlException.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.notif.IObserver;
import java.util.List;

/**
 * The ACL of a PCD object: its owners and entries, checked against the user management.
 */
public interface IAcl extends IPermissionCheckAcl {

  public boolean addOwner(Object user, Object principal) throws PermissionControlException;

  public boolean removeOwner(Object user, Object principal) throws PermissionControlException;

  public boolean isOwner(Object principal);

  public List getOwners();

  /**
   * This overload adds two flags: one for sending a change notification and one for a rights
   * check.
   */
  public IAclEntry createAclEntry(Object user, Object principal, String permission, boolean sendChangeNotification, boolean doRightsCheck) throws PermissionControlException;

  public IAclEntry createAclEntry(Object callingUser, Object principal, String permission) throws PermissionControlException;

  public boolean removeAclEntry(Object user, IAclEntry aclEntry) throws PermissionControlException;

  public void resetAcl(Object user) throws PermissionControlException;

  public List getAclEntries(Object user);

  public IAcl prepare();

  public void commit() throws Exception;

  public void register(IObserver iObserver);
}
