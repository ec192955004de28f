/*
 * Stand-in for the user-management API's core (com.sap.security.core.logon.imp), which no registry serves: only the members the project calls.
 * The anonymous user, created in the in-memory store on first use (name from ume.login.guest_user.uniqueids, default "Guest").
 */
package com.sap.security.core.logon.imp;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;

public class AnonymousUser {
    private static final AnonymousUser INSTANCE = new AnonymousUser();

    public static AnonymousUser getInstance() {
        return INSTANCE;
    }

    private String name() {
        return UMFactory.getProperties().get("ume.login.guest_user.uniqueids", "Guest");
    }

    public synchronized IUser getAnonymousUser() throws UMException {
        try {
            return UMFactory.getUserFactory().getUserByUniqueName(name());
        } catch (UMException notYet) {
            UMFactory.getUserFactory().newUser(name()).commit();
            return UMFactory.getUserFactory().getUserByUniqueName(name());
        }
    }

    public boolean isAnonymousUser(String uniqueId) {
        try {
            return UMFactory.getUserFactory().getUserByUniqueName(name()).getUniqueID().equals(uniqueId);
        } catch (UMException e) {
            return false;
        }
    }
}
