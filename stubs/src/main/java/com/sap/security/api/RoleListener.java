/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * Told of roles added and removed and of members assigned to a role or taken from it.
 */
package com.sap.security.api;

public interface RoleListener {
    int INFORM_ON_ROLE_ADDED = 1;
    int INFORM_ON_ROLE_REMOVED = 2;
    int INFORM_ON_USER_ASSIGNED = 4;
    int INFORM_ON_USER_UNASSIGNED = 8;
    int INFORM_ON_GROUP_ASSIGNED = 16;
    int INFORM_ON_GROUP_UNASSIGNED = 32;

    void roleAdded(String uniqueIdOfRole) throws UMException;

    void roleRemoved(String uniqueIdOfRole) throws UMException;

    void userAssigned(String uniqueIdOfRole, String uniqueIdOfUser) throws UMException;

    void userUnAssigned(String uniqueIdOfRole, String uniqueIdOfUser) throws UMException;

    void groupAssigned(String uniqueIdOfRole, String uniqueIdOfGroup) throws UMException;

    void groupUnAssigned(String uniqueIdOfRole, String uniqueIdOfGroup) throws UMException;
}
