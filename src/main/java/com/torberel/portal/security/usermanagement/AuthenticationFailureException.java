package com.torberel.portal.security.usermanagement;

/**
 * Thrown when a back-end system refuses the logon data given for it
 */
public class AuthenticationFailureException extends UserManagementException {
    /**
     * Callers catching UserManagementException also catch this refusal.
     */
    public AuthenticationFailureException(String msg) {
        super(msg);
    }
}
