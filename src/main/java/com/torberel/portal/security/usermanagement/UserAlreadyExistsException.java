package com.torberel.portal.security.usermanagement;

/**
 * Thrown when a user that is to be created already exists
 */
public class UserAlreadyExistsException extends UserManagementException {
    /**
     * Checked like its parent, so create calls must catch or declare it. A catch of
     * UserManagementException also takes it.
     */
    public UserAlreadyExistsException() {
        super();
    }

    /**
     * Constructor with custom message parameter
     *
     * @param msg the custom message
     */
    public UserAlreadyExistsException(String msg) {
        super(msg);
    }
}
