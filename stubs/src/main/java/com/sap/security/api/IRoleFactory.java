/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

public interface IRoleFactory {
    IRole getRole(String uniqueId) throws UMException;

    IRole getRole(String uniqueId, AttributeList attributes) throws UMException;

    IRole getRoleByUniqueName(String uniqueName) throws UMException;

    IRole getMutableRole(String uniqueId) throws UMException;

    IRole newRole(String uniqueName) throws UMException;

    void deleteRole(String uniqueId) throws UMException;

    IRoleSearchFilter getRoleSearchFilter() throws UMException;

    ISearchResult searchRoles(IRoleSearchFilter filter) throws UMException;

    void registerListener(RoleListener listener, int modifier);

    void unregisterListener(RoleListener listener);
}
