/*
 * Declares an application's lock registry: the configured protection span and lifespan, creation
 * and lookup of locks by resource id, and listings as raw Lists, whole or filtered by resource,
 * user, or session together with user.
 */
package com.sap.portal.locks;

import java.util.List;

/**
 * Creates, finds and lists the locks of one application.
 */
public interface ILockManager {

    public String getApplicationId();
    public long getConfiguredProtectionSpan();
    public long getConfiguredLockLifespan();
    public ILock create(String resourceId, String userId, String sessionId, String description) throws LockingException;
    public ILock get(String resourceId) throws LockingException;
    public List list() throws LockingException;
    public List listByResource(String resourceId) throws LockingException;
    public List listByUser(String userId) throws LockingException;
    public List listBySession(String sessionId, String userId) throws LockingException;
}
