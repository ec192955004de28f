package com.torberel.portal.prt.core;

import com.sap.security.api.IUser;
import com.torberel.portal.prt.connection.IAuthenticatorListener;
import com.torberel.portal.prt.connection.IConnectionAuthenticator;
import com.torberel.portal.prt.session.IUserContext;

import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The "Authenticator" of the portal connection until user management is joined: every request
 * belongs to the anonymous user.
 */
public class AnonymousAuthenticator implements IConnectionAuthenticator
{
    public static final String ANONYMOUS_GROUP = "GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users";

    private static final IUserContext ANONYMOUS = new IUserContext() {
        public String getUserId() {
            return null;
        }

        public String getLogonUid() {
            return "anonymous";
        }

        public Locale getLocale() {
            return null;
        }

        public boolean isMemberOfGroup(String uniqueIdOfGroup, boolean recursive) {
            return ANONYMOUS_GROUP.equals(uniqueIdOfGroup);
        }
    };

    private final Vector mm_listeners = new Vector();

    public IUserContext getLoggedInUser(HttpServletRequest aRequest, HttpServletResponse aResponse)
    {
        return ANONYMOUS;
    }

    public IUserContext getAnonymousUser()
    {
        return ANONYMOUS;
    }

    public IUserContext login(HttpServletRequest aRequest, HttpServletResponse aResponse, String aUser)
    {
        return ANONYMOUS;
    }

    public void logout(HttpServletRequest aRequest, HttpServletResponse aResponse)
    {
    }

    public void register(IAuthenticatorListener anAuthenticatorListener)
    {
        mm_listeners.add(anAuthenticatorListener);
    }

    public void unregister(IAuthenticatorListener anAuthenticatorListener)
    {
        mm_listeners.remove(anAuthenticatorListener);
    }

    public IUserContext getUserContext(IUser credentials)
    {
        return ANONYMOUS;
    }
}
