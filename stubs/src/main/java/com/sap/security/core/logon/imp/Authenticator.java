/*
 * Stand-in for the user-management API's core (com.sap.security.core.logon.imp), which no registry serves: only the members the project calls.
 * Sign-in is not rebuilt: the logged-in user is the one the servlet container authenticated (getRemoteUser), looked up by logon ID
 * (a logon ID the container vouches for gets its user and account in the in-memory store at its first sign-in); without a request there is none.
 */
package com.sap.security.core.logon.imp;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Authenticator {
    public IUser getLoggedInUser() {
        return null;
    }

    public IUser getLoggedInUser(HttpServletRequest request, HttpServletResponse response) {
        String logonId = request.getRemoteUser();
        if (logonId == null) {
            return null;
        }
        try {
            synchronized (this) {
                try {
                    return UMFactory.getUserFactory().getUserByLogonID(logonId);
                } catch (UMException firstSignIn) {
                    IUserMaint user = UMFactory.getUserFactory().newUser(logonId);
                    user.commit();
                    UMFactory.getUserAccountFactory().newUserAccount(logonId, user.getUniqueID()).commit();
                    return UMFactory.getUserFactory().getUserByLogonID(logonId);
                }
            }
        } catch (UMException e) {
            return null;
        }
    }

    public boolean isAuthenticated(IUser user) {
        return user != null && !UMFactory.getAnonymousUserFactory().isAnonymousUser(user.getUniqueID());
    }
}
