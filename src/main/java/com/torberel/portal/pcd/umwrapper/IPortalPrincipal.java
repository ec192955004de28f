/*
 * Wraps a user-management principal for the PCD: its name, unique ID, type and underlying object,
 * plus membership queries and edits. getMemberIds, getMemberNames and getMembers return the same
 * members as IDs, names or principals, filtered by a target type and a recursive flag.
 */
package com.torberel.portal.pcd.umwrapper;

import java.util.Enumeration;
import javax.naming.NamingException;

/**
 * A user, group, role or user account of the user management, as the PCD sees it.
 */
public interface IPortalPrincipal {

  public Enumeration getMemberIds(PortalPrincipalType targettype, boolean recursive) throws NamingException;

  public Enumeration getMemberNames(PortalPrincipalType targettype, boolean recursive) throws NamingException;

  public Enumeration getMembers(PortalPrincipalType targettype, boolean recursive) throws NamingException;

  public boolean isMemberOf(IPortalPrincipal parent, boolean recursive);

  public void addMember(IPortalPrincipal member) throws NamingException;

  public String getName();

  public void removeMember(IPortalPrincipal member) throws NamingException;

  public PortalPrincipalType getType();

  public String getUmId();

  public Object getUmObject();

  public boolean hasType(PortalPrincipalType acttype);

  public boolean hasMembers();
}
