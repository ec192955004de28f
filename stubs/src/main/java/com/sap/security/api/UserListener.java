/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * Told of users added and removed.
 */
package com.sap.security.api;

public interface UserListener {
    int INFORM_ON_USER_ADDED = 1;
    int INFORM_ON_USER_REMOVED = 2;

    void userAdded(String uniqueIdOfUser) throws UMException;

    void userRemoved(String uniqueIdOfUser) throws UMException;
}
