/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * Hands out the in-memory user store of com.sap.security.core.imp; settings come from the system properties.
 */
package com.sap.security.api;

import com.sap.security.api.acl.IAclManager;
import com.sap.security.api.srvUser.IServiceUserFactory;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.imp.AclManager;
import com.sap.security.core.imp.PrincipalFactory;
import com.sap.security.core.imp.UserMapping;
import com.sap.security.core.logon.imp.AnonymousUser;
import com.sap.security.core.logon.imp.Authenticator;
import java.util.ArrayList;

public class UMFactory {
    private static final UMFactory INSTANCE = new UMFactory();
    private static final AclManager ACL_MANAGER = new AclManager();
    private static final UserMapping USER_MAPPING = new UserMapping();
    private static final Authenticator AUTHENTICATOR = new Authenticator();
    /**
     * Settings are read from the JVM system properties, and getDynamic gives the same as get;
     * UME's own parameters come from its configuration instead.
     */
    private static final IUMParameters PROPERTIES = new IUMParameters() {
        public String get(String name, String defaultValue) {
            return System.getProperty(name, defaultValue);
        }

        public String getDynamic(String name, String defaultValue) {
            return System.getProperty(name, defaultValue);
        }
    };

    public static UMFactory getInstance() {
        return INSTANCE;
    }

    public static IUserFactory getUserFactory() {
        return PrincipalFactory.getInstance();
    }

    public static IGroupFactory getGroupFactory() {
        return PrincipalFactory.getInstance();
    }

    public static IRoleFactory getRoleFactory() {
        return PrincipalFactory.getInstance();
    }

    public static IUserAccountFactory getUserAccountFactory() {
        return PrincipalFactory.getInstance();
    }

    public static IPrincipalFactory getPrincipalFactory() {
        return PrincipalFactory.getInstance();
    }

    public static IServiceUserFactory getServiceUserFactory() {
        return PrincipalFactory.getInstance();
    }

    public static AnonymousUser getAnonymousUserFactory() {
        return AnonymousUser.getInstance();
    }

    public static Authenticator getAuthenticator() {
        return AUTHENTICATOR;
    }

    public static Authenticator getLogonAuthenticator() {
        return AUTHENTICATOR;
    }

    public static IAclManager getAclManager() {
        return ACL_MANAGER;
    }

    public static IUserMapping getUserMapping() {
        return USER_MAPPING;
    }

    /** No system landscape is connected. */
    public static ArrayList getSystemLandscapeWrappers() {
        return new ArrayList();
    }

    public static IUMParameters getProperties() {
        return PROPERTIES;
    }
}
