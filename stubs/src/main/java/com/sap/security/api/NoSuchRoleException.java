/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

public class NoSuchRoleException extends NoSuchPrincipalException {
    public NoSuchRoleException() {
    }

    public NoSuchRoleException(String message) {
        super(message);
    }
}
