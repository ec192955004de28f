/*
 * Resolves the portal user for a servlet request. getLoggedInUser asks the user management's
 * authenticator and falls back to its anonymous user. Both paths end in toUserContext, which wraps
 * the IUser in a dynamic proxy implementing IUserContext. login returns the anonymous user
 * whatever name it is given, and logout does nothing. register and unregister add and remove
 * listeners in a Vector.
 */
package com.torberel.portal.prt.core;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.torberel.portal.prt.connection.IAuthenticatorListener;
import com.torberel.portal.prt.connection.IConnectionAuthenticator;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.session.IUserContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The "Authenticator" of the portal connection: a request belongs to the user that the user
 * management's authenticator finds logged in (the user the servlet container authenticated), else
 * to the user management's anonymous user.
 */
public class AnonymousAuthenticator implements IConnectionAuthenticator
{
    private final Vector mm_listeners = new Vector();

    /**
     * The user as an IUserContext; the user ID is null for the anonymous user.
     */
    static IUserContext toUserContext(final IUser user, final String userId)
    {
        return (IUserContext) Proxy.newProxyInstance(IUserContext.class.getClassLoader(), new Class[] { IUserContext.class },
            new InvocationHandler() {
                // Dispatch is by method name only. getUserId answers with the captured ID (null
                // for the anonymous user), and getLogonUid answers with the user's unique name.
                // Every other method is forwarded to the IUser by reflection.
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("getUserId"))
                        return userId;
                    if (method.getName().equals("getLogonUid"))
                        return user.getUniqueName();
                    try {
                        return method.invoke(user, args);
                    } catch (InvocationTargetException e) {
                        // The exception thrown inside the user is rethrown unwrapped, so callers
                        // see it rather than an InvocationTargetException; a checked exception
                        // that the interface method does not declare reaches them as an
                        // UndeclaredThrowableException.
                        throw e.getTargetException();
                    }
                }
            });
    }

    public IUserContext getLoggedInUser(HttpServletRequest aRequest, HttpServletResponse aResponse)
    {
        IUser user = UMFactory.getAuthenticator().getLoggedInUser(aRequest, aResponse);
        // A null from the authenticator means nobody is logged in for this request, and the
        // request falls to the anonymous user.
        return user != null ? getUserContext(user) : getAnonymousUser();
    }

    public IUserContext getAnonymousUser()
    {
        try {
            // The checked UMException becomes an unchecked PortalRuntimeException, so callers
            // through the interface need no catch and the failure still stops the request.
            return toUserContext(UMFactory.getAnonymousUserFactory().getAnonymousUser(), null);
        } catch (UMException e) {
            throw new PortalRuntimeException("no anonymous user", e);
        }
    }

    public IUserContext login(HttpServletRequest aRequest, HttpServletResponse aResponse, String aUser)
    {
        return getAnonymousUser();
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
        // A logged-in user's unique ID becomes the context's user ID; the logon UID still comes
        // from the unique name inside the proxy.
        return toUserContext(credentials, credentials.getUniqueID());
    }
}
