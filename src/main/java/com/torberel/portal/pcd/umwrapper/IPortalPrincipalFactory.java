/*
 * Finds, creates and deletes the user management's principals by type and name or ID. It also
 * converts between user-management objects and their IDs, names and IPortalPrincipal wrappers, and
 * registers listeners for principals being added or removed.
 */
package com.torberel.portal.pcd.umwrapper;

import java.util.Enumeration;
import javax.naming.NamingException;

/**
 * Finds, creates and deletes the principals of the user management.
 */
public interface IPortalPrincipalFactory {

  public Enumeration getPrincipalNames(PortalPrincipalType type) throws NamingException;

  /**
   * The name-listing overloads narrow by a likeName filter, and the last also takes case
   * sensitivity; getPrincipals and getPrincipalIds take the same three filters but return wrapped
   * principals or IDs.
   */
  public Enumeration getPrincipalNames(PortalPrincipalType type, String likeName) throws NamingException;

  public Enumeration getPrincipalNames(PortalPrincipalType type, String likeName, boolean caseSensitive) throws NamingException;

  public Enumeration getPrincipals(PortalPrincipalType type, String likeName, boolean caseSensitive) throws NamingException;

  public Enumeration getPrincipalIds(PortalPrincipalType type, String likeName, boolean caseSensitive) throws NamingException;

  public String getPredefinedPrincipalId(String principal) throws NamingException;

  public IPortalPrincipal getServiceUser(String userName) throws NamingException;

  public IPortalPrincipal createServiceUser(String userName) throws NamingException;

  public IPortalPrincipal getPrincipal(PortalPrincipalType type, String principalName) throws NamingException;

  /**
   * Inverse of IPortalPrincipal.getUmObject: it goes from the user-management object back to its
   * wrapper.
   */
  public IPortalPrincipal getPrincipalByUmObject(Object umPrincipal) throws NamingException;

  public void createPrincipal(PortalPrincipalType type, String principalName) throws NamingException;

  public void deletePrincipal(PortalPrincipalType type, String principalName) throws NamingException;

  public IPortalPrincipal getPrincipalById(String id) throws NamingException;

  /**
   * The modifier is passed through as an int; its values are not defined here.
   */
  public void registerPortalPrincipalListener(IPcdPrincipalListener userListener, int modifier) throws NamingException;

  public String getPrincipalId(Object umObject);

  public String getUserName(Object umObject) throws NamingException;

  /**
   * Get and set pair for one role provider ID string held by the factory.
   */
  public String getRoleProviderId();

  public void setRoleProviderId(String rpid);
}
