/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

import java.util.Iterator;

public interface IRole extends IPrincipalMaint {
    String getDescription();

    void setDescription(String description);

    Iterator getMembers(boolean recursive);

    Iterator getUserMembers(boolean recursive);

    Iterator getGroupMembers(boolean recursive);

    boolean isUserMember(String uniqueIdOfUser, boolean recursive);

    boolean isGroupMember(String uniqueIdOfGroup, boolean recursive);

    void addUserMember(String uniqueIdOfUser);

    void removeUserMember(String uniqueIdOfUser);

    void addGroupMember(String uniqueIdOfGroup);

    void removeGroupMember(String uniqueIdOfGroup);
}
