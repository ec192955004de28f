package com.torberel.portal.transport;

import java.util.Hashtable;

/**
 * Lock handler that takes extra parameters per call.
 */
public interface IExtendedLockHandler extends ILockHandler{
    public static final String TRANSPORTHANDLER_ID   = IExtendedLockHandler.class.getName();
    /**
     * Parameter key for the Hashtable passed to setLock.
     */
    public static final String FORCE_TAKE_LOCK_KEY   = "com.torberel.portal.transport.forceTakeLock";

    /**
     * Adds a parameter map to the plain lock call.
     */
    public void setLock( String href, String userId, String sessionId, String token, Hashtable theParameters ) throws TransportLockingException;
    public void releaseLock( String targetDN, String userId, String sessionId, Hashtable theParameters ) throws TransportLockingException;
}
