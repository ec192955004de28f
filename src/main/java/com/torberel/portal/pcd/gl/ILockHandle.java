package com.torberel.portal.pcd.gl;

/**
 * Gives access to the lock of one PCD object.
 */
public interface ILockHandle {

  public ILock create(String userId, String sessionId, String description) throws LockingException;

  /**
   * LockHandle throws LockingException rather than returning null when no lock is set.
   */
  public ILock get() throws LockingException;
}
