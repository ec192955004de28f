/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

public interface IUserFactory {
    IUser getUser(String uniqueId) throws UMException;

    IUser getUser(String uniqueId, AttributeList attributes) throws UMException;

    IUser getUserByUniqueName(String uniqueName) throws UMException;

    IUser getUserByLogonID(String logonId) throws UMException;

    IUserMaint getMutableUser(String uniqueId) throws UMException;

    IUserMaint newUser(String uniqueName) throws UMException;

    void deleteUser(String uniqueId) throws UMException;

    IUserSearchFilter getUserSearchFilter() throws UMException;

    ISearchResult searchUsers(IUserSearchFilter filter) throws UMException;

    ISearchResult searchUsers(IUserSearchFilter userFilter, IUserAccountSearchFilter accountFilter) throws UMException;

    void registerListener(UserListener listener, int modifier);

    void unregisterListener(UserListener listener);
}
