/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

public interface IPrincipalFactory {
    IPrincipal getPrincipal(String uniqueId) throws UMException;

    IPrincipal getPrincipal(String uniqueId, AttributeList attributes) throws UMException;

    String getPrincipalType(String uniqueId) throws UMException;

    void registerListener(PrincipalListener listener, int modifier, boolean notifyAfterPhysicalCommitCompleted);

    void unregisterListener(PrincipalListener listener);
}
