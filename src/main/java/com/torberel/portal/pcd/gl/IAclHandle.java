/*
 * Declares access to a PCD object's ACL. getOwnAcl and getAclForPermissionCheck are separate
 * getters. The interface also covers creating and removing ACLs for an invoker, child handles that
 * have their own ACL, and named permissions with member lists.
 */
package com.torberel.portal.pcd.gl;

import java.util.Enumeration;
import java.util.List;

/**
 * Gives access to the ACL of a PCD object and checks permissions against the ACL that applies.
 */
public interface IAclHandle {

  public IAcl createAcl(Object invoker) throws PermissionControlException;

  /**
   * Takes a second ACL, given as an IPermissionCheckAcl named toBeCopied.
   */
  public IAcl createAcl(Object invoker, IPermissionCheckAcl toBeCopied) throws PermissionControlException;

  public IAcl getOwnAcl();

  public IPermissionCheckAcl getAclForPermissionCheck();

  public boolean removeAcl(Object invoker) throws PermissionControlException;

  public boolean removeChildAcls(Object invoker) throws PermissionControlException;

  public Enumeration getChildAclHandlesWithOwnAcl() throws PermissionControlException;

  public boolean addPermission(String permission, List permissionMembers) throws PermissionControlException;

  public boolean removePermission(String permission) throws PermissionControlException;

  public List getPermissions(String permissionType);

  /**
   * Unlike the methods that change the ACL, isAllowed declares no checked exception.
   */
  public boolean isAllowed(Object invoker, String permission);

  public boolean isInheritedAcl();

  public boolean isReadOnly();

  public String getFullNameOfCheckedAcl();

  public void publishChanges();
}
