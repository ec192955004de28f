/*
 * Unchecked user-management exception that can hold a separate root cause, given at construction
 * or set later through the setter.
 */
package com.torberel.portal.security.usermanagement;

public class UserManagementRuntimeException extends RuntimeException {
    protected Throwable rootCause = null;

    public UserManagementRuntimeException() {
        super();
    }

    public UserManagementRuntimeException(String msg) {
        super(msg);
    }

    /**
     * The cause is kept only in rootCause; super receives just the message, so getCause() is not
     * set by this constructor.
     */
    public UserManagementRuntimeException(String msg, Throwable rc) {
        super(msg);
        this.rootCause = rc;
    }

    public void setRootCause(Throwable rootCause) {
        this.rootCause = rootCause;
    }

    public Throwable getRootCause() {
        return rootCause;
    }
}
