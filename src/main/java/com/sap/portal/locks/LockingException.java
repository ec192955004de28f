package com.sap.portal.locks;

/**
 * General failure of the locking service. Unchecked, since callers such as the cleanup queue
 * refresh and release locks without declaring it.
 */
public class LockingException extends RuntimeException {

    public LockingException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the underlying failure stays visible in the stack trace.
     */
    public LockingException(String message, Throwable cause) {
        super(message, cause);
    }
}
