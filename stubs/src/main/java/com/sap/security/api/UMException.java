/*
 * Stand-in for the user-management API's exception (com.sap.security.api), which no registry serves.
 * Written by the portal helper in its plainest form until the security helper lands the API.
 */
package com.sap.security.api;

public class UMException extends Exception {
    public UMException(String message) {
        super(message);
    }
}
