/*
 * Declares one object's access control list: owners and entries that grant a permission to a
 * principal, plus permission checks, the object id, and prepare and commit. Methods that change
 * the list take a caller object first, while queries do not. Every method may throw
 * AclImplementationException, which is unchecked.
 */
package com.torberel.portal.acl;

import java.util.List;

/**
 * The access control list of one object: owners and entries granting permissions to principals.
 */
public interface IAcl {

  public boolean addOwner(Object caller, Object principal) throws AclImplementationException;

  public boolean removeOwner(Object caller, Object principal) throws AclImplementationException;

  public boolean isOwner(Object principal) throws AclImplementationException;

  public List getOwners() throws AclImplementationException;

  /**
   * isInherited marks the new entry as inherited, which IAclEntry.isInherited reports back.
   */
  public IAclEntry createAclEntry(Object caller, Object principal, String permission, boolean isInherited) throws AclImplementationException;

  public boolean removeAclEntry(Object caller, IAclEntry aclEntry) throws AclImplementationException;

  public void resetAcl(Object caller) throws AclImplementationException;

  public List getAclEntries() throws AclImplementationException;

  /**
   * Unlike the no-argument overload, this one returns only the entries of the given principal.
   */
  public List getAclEntries(Object principal) throws AclImplementationException;

  public boolean isAllowed(Object principal, String permission) throws AclImplementationException;

  public boolean hasPermission(Object principal, String permission) throws AclImplementationException;

  public String getObjectId() throws AclImplementationException;

  /**
   * Returns an IAcl, while commit returns nothing.
   */
  public IAcl prepare() throws AclImplementationException;

  public void commit() throws AclImplementationException;
}
