package com.torberel.portal.security.usermanagement;

/**
 * Thrown when a principal that was handed out as trusted, without being looked up, turns out not
 * to exist when its data is read.
 */
public class NoSuchTrustedPrincipalException extends UserManagementRuntimeException {
    /**
     * The message is passed unchanged to UserManagementRuntimeException.
     */
    public NoSuchTrustedPrincipalException(String msg) {
        super(msg);
    }
}
