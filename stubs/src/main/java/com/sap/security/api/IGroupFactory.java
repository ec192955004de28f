/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

public interface IGroupFactory {
    IGroup getGroup(String uniqueId) throws UMException;

    IGroup getGroup(String uniqueId, AttributeList attributes) throws UMException;

    IGroup getGroupByUniqueName(String uniqueName) throws UMException;

    IGroup getMutableGroup(String uniqueId) throws UMException;

    IGroup newGroup(String uniqueName) throws UMException;

    void deleteGroup(String uniqueId) throws UMException;

    IGroupSearchFilter getGroupSearchFilter() throws UMException;

    ISearchResult searchGroups(IGroupSearchFilter filter) throws UMException;

    void registerListener(GroupListener listener, int modifier);

    void unregisterListener(GroupListener listener);
}
