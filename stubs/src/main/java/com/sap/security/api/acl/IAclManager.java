/*
 * Stand-in for the user-management API (com.sap.security.api.acl), which no registry serves: only the members the project calls.
 * Access control lists by object ID, and permissions that contain other permissions.
 */
package com.sap.security.api.acl;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import java.util.List;

public interface IAclManager {
    IAcl createAcl(IPrincipal caller, String objectId) throws UMException;

    IAcl getAcl(String objectId) throws UMException;

    IAcl[] getAcls(String[] objectIds) throws UMException;

    boolean removeAcl(IPrincipal caller, String objectId) throws UMException;

    boolean removeAcl(IPrincipal caller, IAcl acl) throws UMException;

    boolean removeAcls(IPrincipal caller, String[] objectIds) throws UMException;

    boolean addPermission(String permission, List containedPermissions) throws UMException;

    boolean addPermissionMember(String permission, String member) throws UMException;

    boolean removePermission(String permission) throws UMException;

    List getPermissions(String objectType) throws UMException;

    boolean isAllowed(String objectId, IPrincipal principal, String permission) throws UMException;

    boolean isAllowed(String[] objectIds, IPrincipal principal, String permission) throws UMException;

    void logAclInfo(String objectId, String objectName, String comment);
}
