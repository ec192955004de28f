/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

public class UMException extends Exception {
    public UMException() {
    }

    public UMException(String message) {
        super(message);
    }

    public UMException(Throwable cause, String message) {
        super(message, cause);
    }
}
