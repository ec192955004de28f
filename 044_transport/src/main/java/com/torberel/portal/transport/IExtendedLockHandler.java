package com.torberel.portal.transport;

import java.util.Hashtable;

/**
 * Lock handler that also knows source and target names and takes extra parameters per call.
 */
public interface IExtendedLockHandler extends ILockHandler{
    public static final String TRANSPORTHANDLER_ID   = IExtendedLockHandler.class.getName();
    /**
     * Parameter key for the Hashtable passed to setLock.
     */
    public static final String FORCE_TAKE_LOCK_KEY   = "com.torberel.portal.transport.forceTakeLock";

    /**
     * Adds source and target names plus a parameter map to the plain lock call.
     */
    public void setLock( String sourceDN, String targetDN, String userId, String sessionId, String lockUrl, Hashtable theParameters ) throws TransportLockingException;
    public void releaseLock( String targetDN, String userId, String sessionId, Hashtable theParameters ) throws TransportLockingException;
}
