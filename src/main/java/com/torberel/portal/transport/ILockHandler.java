/*
 * Sets and releases a lock on an object for a user and session; IExtendedLockHandler adds per-call
 * parameters to both.
 */
package com.torberel.portal.transport;

public interface ILockHandler {
    public static final String TRANSPORTHANDLER_ID = ILockHandler.class.getName();
    public void setLock( String href, String userId, String sessionId, String token ) throws TransportLockingException;
    public void releaseLock( String href, String userId, String sessionId ) throws TransportLockingException;
}
