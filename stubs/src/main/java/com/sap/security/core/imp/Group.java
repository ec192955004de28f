/*
 * Stand-in for the user-management API's core (com.sap.security.core.imp), which no registry serves: only the members the project calls.
 * A group of the in-memory store; its members are users and groups.
 */
package com.sap.security.core.imp;

import com.sap.security.api.IGroup;
import java.util.Iterator;

public class Group extends AbstractWrapper implements IGroup {
    Group(PrincipalFactory store, String uniqueName) {
        super(store, "GRUP", uniqueName);
    }

    Group(PrincipalFactory store, String dataSource, String uniqueName) {
        super(store, "GRUP", dataSource, uniqueName);
    }

    public Iterator getMembers(boolean recursive) {
        return store.members(uniqueId, null, recursive).iterator();
    }

    public Iterator getUserMembers(boolean recursive) {
        return store.members(uniqueId, "USER", recursive).iterator();
    }

    public Iterator getGroupMembers(boolean recursive) {
        return store.members(uniqueId, "GRUP", recursive).iterator();
    }

    public Iterator getParentGroups(boolean recursive) {
        return store.parents(uniqueId, "GRUP", recursive).iterator();
    }

    public Iterator getRoles(boolean recursive) {
        return store.parents(uniqueId, "ROLE", recursive).iterator();
    }

    public boolean isUserMember(String uniqueIdOfUser, boolean recursive) {
        return store.members(uniqueId, "USER", recursive).contains(uniqueIdOfUser);
    }

    public boolean isGroupMember(String uniqueIdOfGroup, boolean recursive) {
        return store.members(uniqueId, "GRUP", recursive).contains(uniqueIdOfGroup);
    }

    public boolean isMemberOfGroup(String uniqueIdOfGroup, boolean recursive) {
        return store.parents(uniqueId, "GRUP", recursive).contains(uniqueIdOfGroup);
    }

    public boolean isMemberOfRole(String uniqueIdOfRole, boolean recursive) {
        return store.parents(uniqueId, "ROLE", recursive).contains(uniqueIdOfRole);
    }

    public void addUserMember(String uniqueIdOfUser) {
        store.assign(uniqueId, uniqueIdOfUser, true);
    }

    public void addGroupMember(String uniqueIdOfGroup) {
        store.assign(uniqueId, uniqueIdOfGroup, true);
    }

    public void removeUserMember(String uniqueIdOfUser) {
        store.assign(uniqueId, uniqueIdOfUser, false);
    }

    public void removeGroupMember(String uniqueIdOfGroup) {
        store.assign(uniqueId, uniqueIdOfGroup, false);
    }

    public void addToRole(String uniqueIdOfRole) {
        store.assign(uniqueIdOfRole, uniqueId, true);
    }

    public void removeFromRole(String uniqueIdOfRole) {
        store.assign(uniqueIdOfRole, uniqueId, false);
    }
}
