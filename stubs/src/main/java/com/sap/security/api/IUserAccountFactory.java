/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

public interface IUserAccountFactory {
    IUserAccount getUserAccount(String uniqueId, AttributeList attributes) throws UMException;

    IUserAccount getUserAccount(String uniqueId) throws UMException;

    IUserAccount getUserAccountByLogonId(String logonId) throws UMException;

    IUserAccount[] getUserAccounts(String uniqueIdOfUser) throws UMException;

    IUserAccount newUserAccount(String logonId) throws UMException;

    IUserAccount newUserAccount(String logonId, String uniqueIdOfUser) throws UMException;

    void deleteUserAccount(String uniqueId) throws UMException;

    IUserAccountSearchFilter getUserAccountSearchFilter() throws UMException;

    ISearchResult search(IUserAccountSearchFilter filter) throws UMException;
}
