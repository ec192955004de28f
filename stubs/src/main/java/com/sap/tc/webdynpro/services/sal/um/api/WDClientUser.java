package com.sap.tc.webdynpro.services.sal.um.api;

import com.sap.security.api.IUser;

/**
 * Stand-in for the Web Dynpro runtime's client user. The Web Dynpro runtime is not rebuilt: no
 * Web Dynpro request runs, so there is no current client user.
 */
public class WDClientUser {
    private final IUser user;

    private WDClientUser(IUser user) {
        this.user = user;
    }

    public static WDClientUser getCurrentUser() throws WDUMException {
        throw new WDUMException("no Web Dynpro request is running");
    }

    public IUser getSAPUser() throws WDUMException {
        return user;
    }
}
