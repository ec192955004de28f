/*
 * Declares access control operations keyed by object id strings, with single-id and array forms
 * for lookup, removal and permission checks. Creating and removing acls take a caller object next
 * to the id, while lookups and checks do not; permissions are registered by name with a member
 * list.
 */
package com.torberel.portal.acl;

import java.util.List;

/**
 * Creates, finds and removes the access control lists of objects and keeps the permission hierarchy.
 */
public interface IAclManager {

  public IAcl createAcl(Object caller, String objectId);

  public IAcl getAcl(String objectId);

  public List getAcls(String[] objectIds);

  public boolean removeAcl(Object caller, String objectId);

  public boolean removeAcl(Object caller, IAcl acl);

  public boolean removeAcls(Object caller, String[] objectIds);

  public boolean addPermission(String permission, List members);

  public boolean removePermission(String permission);

  public List getPermissions(String objectType);

  /**
   * The principal is typed as Object, so the interface fixes no principal class.
   */
  public boolean isAllowed(String objectId,Object principal,String permission);

  public boolean isAllowed(String[] objectIds, Object principal, String permission);

  public void logAclInfo(String objectID,String objectName,String comment);

  public void trace(int traceLevel, String message, Exception ex);
}
