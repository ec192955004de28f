package com.sap.portal.locks;

/**
 * Hands out the lock manager of an application.
 */
public interface ILockManagerFactory {

    /**
     * Each manager serves one application, so managers are handed out per application ID.
     */
    public ILockManager getLockManager(String applicationId);
    public ILockManager getLockManager(String applicationId, boolean resourceIdsLeftToRight);
}
