/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

import java.util.Iterator;

public interface IRole extends IPrincipalMaint {
    String getDescription();

    void setDescription(String description) throws UMException;

    Iterator getMembers(boolean recursive);

    Iterator getUserMembers(boolean recursive);

    Iterator getGroupMembers(boolean recursive);

    boolean isUserMember(String uniqueIdOfUser, boolean recursive);

    boolean isGroupMember(String uniqueIdOfGroup, boolean recursive);

    void addUserMember(String uniqueIdOfUser) throws UMException;

    void removeUserMember(String uniqueIdOfUser) throws UMException;

    void addGroupMember(String uniqueIdOfGroup) throws UMException;

    void removeGroupMember(String uniqueIdOfGroup) throws UMException;
}
