/*
 * Declares one persistent lock of an application resource: its identity (application, resource,
 * user, session) and description, the remaining protection span and lifespan, its LockState, and
 * the refresh, release and take operations, each of which names the acting user and session.
 */
package com.sap.portal.locks;

/**
 * A persistent lock of one resource of an application, owned by a user and session.
 */
public interface ILock {

    public String getApplicationId();
    public String getResourceId();
    public String getUserId();
    public String getSessionId();
    public String getDescription();
    /**
     * LockingException extends RuntimeException, so this and the other throwing methods need no
     * try or throws at the caller.
     */
    public long getRemainingProtectionSpan() throws LockingException;
    public long getRemainigLifespan() throws LockingException;
    public LockState getState() throws LockingException;
    public LockState getStateAndRefresh(String userId, String sessionId) throws LockingException;
    public void refresh(String userId, String sessionId) throws LockingException;
    public void release(String userId, String sessionId) throws LockingException;
    public ILock take(String userId, String sessionId, String description) throws LockingException;
    /**
     * This overload adds an administrativeMode flag to the three-argument take.
     */
    public ILock take(String userId, String sessionId, String description, boolean administrativeMode) throws LockingException;
}
