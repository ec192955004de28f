/*
 * Declares a lock's holder data, its remaining protection span and lifespan, its state, and the
 * refresh, release and take operations, which take the caller's user id and session id. Every
 * method declares LockingException.
 */
package com.torberel.portal.pcd.gl;

/**
 * A lock on a PCD object, held by a user in a session.
 */
public interface ILock {

  public String getUserId() throws LockingException;

  public String getSessionId() throws LockingException;

  public String getChangelistId() throws LockingException;

  public String getDescription() throws LockingException;

  public long getRemainingProtectionSpan() throws LockingException;

  public long getRemainigLifespan() throws LockingException;

  public LockState getState() throws LockingException;

  public LockState getStateAndRefresh(String userId, String sessionId) throws LockingException;

  public void refresh(String userId, String sessionId) throws LockingException;

  public void release(String userId, String sessionId) throws LockingException;

  public ILock take(String userId, String sessionId, String description) throws LockingException;

  /**
   * Adds an administrativeMode flag. Both take variants return an ILock.
   */
  public ILock take(String userId, String sessionId, String description, boolean administrativeMode) throws LockingException;
}
