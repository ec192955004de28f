/*
 * Stand-in for the user-management API's core (com.sap.security.core.logon.imp), which no registry serves: only the members the project calls.
 * Sign-in is not rebuilt: the logged-in user is the one the servlet container authenticated (getRemoteUser), looked up by logon ID
 * (a logon ID the container vouches for gets its user, last name the logon ID, and account in the in-memory store at its first sign-in).
 * getLoggedInUser() answers the user that getLoggedInUser(request, response) last found on the calling thread: the portal asks
 * that for every request before any component runs (ServletConnection's UMHandler through core.AnonymousAuthenticator), null
 * included for a request without a user, so a pooled thread answers its current request's user; a thread without one answers null.
 */
package com.sap.security.core.logon.imp;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Authenticator {
    private final ThreadLocal<IUser> requestUser = new ThreadLocal<IUser>();

    public IUser getLoggedInUser() {
        return requestUser.get();
    }

    public IUser getLoggedInUser(HttpServletRequest request, HttpServletResponse response) {
        IUser user = find(request);
        requestUser.set(user);
        return user;
    }

    private IUser find(HttpServletRequest request) {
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
                    user.setLastName(logonId);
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
