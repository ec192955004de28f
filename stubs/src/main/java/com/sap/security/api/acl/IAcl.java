/*
 * Stand-in for the user-management API (com.sap.security.api.acl), which no registry serves: only the members the project calls.
 * The owners and entries of one object.
 */
package com.sap.security.api.acl;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import java.util.List;

public interface IAcl {
    String getObjectId() throws UMException;

    boolean addOwner(IPrincipal caller, IPrincipal owner) throws UMException;

    boolean removeOwner(IPrincipal caller, IPrincipal owner) throws UMException;

    boolean isOwner(IPrincipal principal) throws UMException;

    List getOwners() throws UMException;

    IAclEntry createAclEntry(IPrincipal caller, IPrincipal principal, String permission, boolean isInherited) throws UMException;

    boolean removeAclEntry(IPrincipal caller, IAclEntry entry) throws UMException;

    void resetAcl(IPrincipal caller) throws UMException;

    List getAclEntries() throws UMException;

    List getAclEntries(IPrincipal principal) throws UMException;

    boolean isAllowed(IPrincipal principal, String permission) throws UMException;

    boolean hasPermission(IPrincipal principal, String permission) throws UMException;

    IAcl prepare() throws UMException;

    void commit() throws UMException;
}
