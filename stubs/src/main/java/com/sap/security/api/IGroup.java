/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

import java.util.Iterator;

public interface IGroup extends IPrincipalMaint {
    String getDescription();

    void setDescription(String description) throws UMException;

    Iterator getMembers(boolean recursive);

    Iterator getUserMembers(boolean recursive);

    Iterator getGroupMembers(boolean recursive);

    Iterator getParentGroups(boolean recursive);

    Iterator getRoles(boolean recursive);

    boolean isUserMember(String uniqueIdOfUser, boolean recursive);

    boolean isGroupMember(String uniqueIdOfGroup, boolean recursive);

    boolean isMemberOfGroup(String uniqueIdOfGroup, boolean recursive);

    boolean isMemberOfRole(String uniqueIdOfRole, boolean recursive);

    void addUserMember(String uniqueIdOfUser);

    void addGroupMember(String uniqueIdOfGroup);

    void removeUserMember(String uniqueIdOfUser);

    void removeGroupMember(String uniqueIdOfGroup);

    void addToRole(String uniqueIdOfRole) throws UMException;

    void removeFromRole(String uniqueIdOfRole) throws UMException;
}
