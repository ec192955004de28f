/*
 * Presents a unit's ACL from inside the unit as read-only: every query is forwarded to the wrapped
 * unit handle, while creating ACLs or adding permissions throws a PermissionControlException.
 * Removals report false and publishChanges does nothing. The handle has no ACL of its own, so
 * getOwnAcl gives null and isInheritedAcl gives true. The parent chain is built from the depth
 * counter, which shrinks by one per level until the unit handle itself is reached.
 */
package com.torberel.portal.pcd.gl;

import java.util.Enumeration;
import java.util.List;

public class UnitInternalAclHandle implements IInheritingAclHandle {

  /**
   * Receives every forwarded read call and is the last parent in the chain built by
   * getParentAclHandle.
   */
  private IInheritingAclHandle unitAclHandle = null;
  /**
   * Number of levels between this handle and the unit. A value of 1 or below makes the unit handle
   * the direct parent.
   */
  private int subcontextDepth = 0;

  public UnitInternalAclHandle(IInheritingAclHandle _unitHandle, int _subcontextDepth) {
    unitAclHandle = _unitHandle;
    subcontextDepth = _subcontextDepth;
  }

  public IAcl createInternalAcl(Object principal)	throws PermissionControlException {
    throw new PermissionControlException("Create ACL: Acls cannot be created within units");
  }

  public IAcl getInternalAcl () {
    return unitAclHandle.getInternalAcl();
  }

  public IAcl createAcl(Object principal)	throws PermissionControlException {
    throw new PermissionControlException("Create ACL: Acls cannot be created within units");
  }

  public IAcl createAcl(Object principal, IPermissionCheckAcl aclToCopy)	throws PermissionControlException {
    throw new PermissionControlException("Create ACL: Acls cannot be created within units");
  }

  /**
   * Null because ACLs inside a unit come only from the unit handle.
   */
  public IAcl getOwnAcl() {
    return null;
  }

  public IPermissionCheckAcl getAclForPermissionCheck() {
    return unitAclHandle.getAclForPermissionCheck();
  }

  public boolean isInheritedAcl() {
    return true;
  }

  /**
   * A fresh handle is built for each level. For example, depth 3 gives a parent of depth 2, whose
   * parent has depth 1, whose parent is unitAclHandle.
   */
  public IAclHandle getParentAclHandle() {
    if (subcontextDepth > 1)
      return new UnitInternalAclHandle(unitAclHandle, subcontextDepth - 1);
    else
      return unitAclHandle;
  }

  public String getFullNameOfCheckedAcl()  {
    return unitAclHandle.getFullNameOfCheckedAcl();
  }


  /**
   * Reports that nothing was removed instead of throwing, unlike the create methods.
   */
  public boolean removeAcl(Object principal)	throws PermissionControlException {
    return false;
  }

  public boolean removeChildAcls(Object principal) throws PermissionControlException {
    return false;
  }

  public Enumeration getChildAclHandlesWithOwnAcl()	throws PermissionControlException {
    return unitAclHandle.getChildAclHandlesWithOwnAcl();
  }


  /**
   * Adding permissions is refused with the same create-ACL message.
   */
  public boolean addPermission(String permission, List principalsToBeAdded)	throws PermissionControlException {
    throw new PermissionControlException("Create ACL: Acls cannot be created within units");
  }


  public boolean removePermission(String permission) throws PermissionControlException {
    return false;
  }


  public List getPermissions(String toolName) {
    return unitAclHandle.getPermissions(toolName);
  }


  public boolean isAllowed(Object userObject, String permission)  {
    return unitAclHandle.isAllowed(userObject, permission);
  }


  public boolean isReadOnly() {
    return true;
  }


  public void publishChanges() {
  }


  public AclHandle getAclHandleWithInheritedAcl() {
    return unitAclHandle.getAclHandleWithInheritedAcl();
  }
}
