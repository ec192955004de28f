/*
 * Checked base exception with an optional message, extended by the search-limit and duplicate-user
 * exceptions.
 */
package com.torberel.portal.security.usermanagement;

public class UserManagementException extends Exception {

    public UserManagementException() {
        super();
    }

    public UserManagementException(String msg) {
        super(msg);
    }
}
