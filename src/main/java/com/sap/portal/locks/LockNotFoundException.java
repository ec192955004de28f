package com.sap.portal.locks;

/**
 * The lock is not (or no longer) in the lock registry.
 */
public class LockNotFoundException extends LockingException {

    /**
     * Thrown by LockStatements.selectUpdateTime when no row matches the application and resource.
     */
    public LockNotFoundException(String message) {
        super(message);
    }
}
