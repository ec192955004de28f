/*
 * Stand-in for the user-management API (com.sap.security.api.acl), which no registry serves: only the members the project calls.
 */
package com.sap.security.api.acl;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;

public interface IAclEntry {
    IPrincipal getPrincipal();

    String getPermission() throws UMException;

    boolean isAllowed(String permission) throws UMException;

    boolean isInherited() throws UMException;
}
