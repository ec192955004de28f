/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * Told of groups added and removed and of members assigned to a group or taken from it.
 */
package com.sap.security.api;

public interface GroupListener {
    int INFORM_ON_GROUP_ADDED = 1;
    int INFORM_ON_GROUP_REMOVED = 2;
    int INFORM_ON_USER_ASSIGNED = 4;
    int INFORM_ON_USER_UNASSIGNED = 8;
    int INFORM_ON_GROUP_ASSIGNED = 16;
    int INFORM_ON_GROUP_UNASSIGNED = 32;

    void groupAdded(String uniqueIdOfGroup) throws UMException;

    void groupRemoved(String uniqueIdOfGroup) throws UMException;

    void userAssigned(String uniqueIdOfGroup, String uniqueIdOfUser) throws UMException;

    void userUnAssigned(String uniqueIdOfGroup, String uniqueIdOfUser) throws UMException;

    void groupAssigned(String uniqueIdOfGroup, String uniqueIdOfMemberGroup) throws UMException;

    void groupUnAssigned(String uniqueIdOfGroup, String uniqueIdOfMemberGroup) throws UMException;
}
