/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * Told of changes to principals, as the listener's registration asked.
 */
package com.sap.security.api;

public interface PrincipalListener {
    int INFORM_ON_OBJECT_ADDED = 1;
    int INFORM_ON_OBJECT_REMOVED = 2;
    int INFORM_ON_OBJECT_EDITED = 4;
    int INFORM_ON_OBJECT_ASSIGNED = 8;
    int INFORM_ON_OBJECT_UNASSIGNED = 16;

    void objectAdded(String uniqueId) throws UMException;

    void objectRemoved(String uniqueId) throws UMException;

    void objectEdited(String uniqueId) throws UMException;

    void objectAssigned(String uniqueId, String targetUniqueId) throws UMException;

    void objectUnAssigned(String uniqueId, String targetUniqueId) throws UMException;
}
