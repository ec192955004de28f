/*
 * Stand-in for the user-management API (com.sap.security.api.acl), which no registry serves: only the members the project calls.
 */
package com.sap.security.api.acl;

import com.sap.security.api.IPrincipal;

public interface IAclEntry {
    IPrincipal getPrincipal();

    String getPermission();

    boolean isAllowed(String permission);

    boolean isInherited();
}
