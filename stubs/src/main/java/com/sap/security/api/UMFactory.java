/*
 * Stand-in for the user-management API's entry point (com.sap.security.api), which no registry
 * serves. Written by the portal helper in its plainest form until the security helper lands the API:
 * nobody is logged in, and there is no anonymous or service user to hand out.
 */
package com.sap.security.api;

public class UMFactory {

    public static class Authenticator {
        public IUser getLoggedInUser() {
            return null;
        }
    }

    public static class AnonymousUserFactory {
        public IUser getAnonymousUser() throws UMException {
            throw new UMException("no user management");
        }
    }

    public static class ServiceUserFactory {
        public IUser getServiceUser(String name, boolean create) throws UMException {
            throw new UMException("no user management: service user " + name);
        }
    }

    public static Authenticator getAuthenticator() {
        return new Authenticator();
    }

    public static AnonymousUserFactory getAnonymousUserFactory() {
        return new AnonymousUserFactory();
    }

    public static ServiceUserFactory getServiceUserFactory() {
        return new ServiceUserFactory();
    }
}
