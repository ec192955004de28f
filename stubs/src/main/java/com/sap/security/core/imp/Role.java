/*
 * Stand-in for the user-management API's core (com.sap.security.core.imp), which no registry serves: only the members the project calls.
 * A role of the in-memory store; its members are users and groups.
 */
package com.sap.security.core.imp;

import com.sap.security.api.IRole;
import java.util.Iterator;

public class Role extends AbstractWrapper implements IRole {
    Role(PrincipalFactory store, String uniqueName) {
        super(store, "ROLE", uniqueName);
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

    public boolean isUserMember(String uniqueIdOfUser, boolean recursive) {
        return store.members(uniqueId, "USER", recursive).contains(uniqueIdOfUser);
    }

    public boolean isGroupMember(String uniqueIdOfGroup, boolean recursive) {
        return store.members(uniqueId, "GRUP", recursive).contains(uniqueIdOfGroup);
    }

    public void addUserMember(String uniqueIdOfUser) {
        store.assign(uniqueId, uniqueIdOfUser, true);
    }

    public void removeUserMember(String uniqueIdOfUser) {
        store.assign(uniqueId, uniqueIdOfUser, false);
    }

    public void addGroupMember(String uniqueIdOfGroup) {
        store.assign(uniqueId, uniqueIdOfGroup, true);
    }

    public void removeGroupMember(String uniqueIdOfGroup) {
        store.assign(uniqueId, uniqueIdOfGroup, false);
    }
}
