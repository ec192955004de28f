/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

public interface IUserAccount extends IPrincipalMaint {
    String getLogonUid();

    IUser getAssignedUser() throws UMException;

    void setPassword(String password) throws UMException;

    boolean isMemberOfGroup(String uniqueIdOfGroup, boolean recursive);

    boolean isMemberOfRole(String uniqueIdOfRole, boolean recursive);
}
