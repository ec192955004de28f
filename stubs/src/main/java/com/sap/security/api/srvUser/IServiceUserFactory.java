/*
 * Stand-in for the user-management API (com.sap.security.api.srvUser), which no registry serves: only the members the project calls.
 * Technical users that the server's own services run as.
 */
package com.sap.security.api.srvUser;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;

public interface IServiceUserFactory {
    IUser getServiceUser(String name) throws UMException;

    IUser getServiceUser(String name, boolean checkCaller) throws UMException;

    void createServiceUser(String name) throws UMException;

    boolean isServiceUser(IUser user) throws UMException;
}
