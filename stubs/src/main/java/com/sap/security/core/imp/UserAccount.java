/*
 * Stand-in for the user-management API's core (com.sap.security.core.imp), which no registry serves: only the members the project calls.
 * A logon account of the in-memory store, assigned to one user.
 */
package com.sap.security.core.imp;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;

public class UserAccount extends AbstractWrapper implements IUserAccount {
    private String password;

    UserAccount(PrincipalFactory store, String logonId) {
        super(store, "UACC", logonId);
        put("j_user", logonId);
    }

    public String getLogonUid() {
        return getUniqueName();
    }

    public IUser getAssignedUser() throws UMException {
        String user = value("assignedUserId");
        return store.getUser(user == null ? store.id("USER", getLogonUid()) : user);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isMemberOfGroup(String uniqueIdOfGroup, boolean recursive) {
        return store.parents(uniqueId, "GRUP", recursive).contains(uniqueIdOfGroup);
    }

    public boolean isMemberOfRole(String uniqueIdOfRole, boolean recursive) {
        return store.parents(uniqueId, "ROLE", recursive).contains(uniqueIdOfRole);
    }
}
