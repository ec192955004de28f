/*
 * Wraps the portal lock manager for one PCD object. The handle keeps the object's name, and each
 * call fetches the lock manager for the application "com.sap.portal.pcd" afresh from Pcd. It then
 * creates or reads the lock under the key "pcd:" plus that name and wraps the result in the inner
 * Lock class. Every lock-manager LockingException is rethrown as the PCD LockingException, which
 * keeps the cause and its message, so callers only deal with PCD types.
 */
package com.torberel.portal.pcd.gl;

import com.sap.portal.locks.ILockManager;
import com.torberel.portal.pcd.gl.admin.Pcd;

/**
 * The lock of one PCD object, kept in the lock application "com.sap.portal.pcd" under the key
 * "pcd:" + the object's name (the transport hands in the object's URL, which holds "pcd:" already).
 */
public class LockHandle implements ILockHandle {

  private final String nameInNamespace;

  public LockHandle(String nameInNamespace) {
    // Stripping a leading "pcd:" keeps the key from doubling: "pcd:portal_content/a" and
    // "portal_content/a" both become "portal_content/a", giving the key "pcd:portal_content/a". A
    // null name throws NullPointerException here.
    this.nameInNamespace = nameInNamespace.startsWith("pcd:") ? nameInNamespace.substring(4) : nameInNamespace;
  }

  private static ILockManager getLockManager() {
    return Pcd.getInstance().getLockManagerFactory().getLockManager("com.sap.portal.pcd");
  }

  public ILock create(String userId, String sessionId, String description) throws LockingException {
    return create(userId, sessionId, description, false);
  }

  /**
   * In administrative mode a lock held by another user is taken over.
   */
  public ILock create(String userId, String sessionId, String description, boolean administrativeMode) throws LockingException {
    try {
      com.sap.portal.locks.ILock lock = getLockManager().create("pcd:" + nameInNamespace, userId, sessionId, description);
      // If the manager hands back a lock held by another user or session, administrative mode
      // takes it over with the forced flag; otherwise the returned lock is wrapped as it is,
      // whoever holds it.
      if (administrativeMode && !(userId.equals(lock.getUserId()) && sessionId.equals(lock.getSessionId()))) {
        lock = lock.take(userId, sessionId, description, true);
      }
      return new Lock(lock);
    } catch (com.sap.portal.locks.LockingException e) {
      throw new LockingException(e);
    }
  }

  public ILock get() throws LockingException {
    return get(false);
  }

  public ILock get(boolean refresh) throws LockingException {
    try {
      com.sap.portal.locks.ILock lock = getLockManager().get("pcd:" + nameInNamespace);
      // A missing lock is reported as an exception, never as a null return.
      if (lock == null) {
        throw new LockingException("No lock set for " + nameInNamespace);
      }
      return new Lock(lock);
    } catch (com.sap.portal.locks.LockingException e) {
      throw new LockingException(e);
    }
  }

  /**
   * The PCD view of a lock of the lock manager.
   */
  private static class Lock implements ILock {

    private com.sap.portal.locks.ILock lock;

    Lock(com.sap.portal.locks.ILock lock) {
      this.lock = lock;
    }

    public String getUserId() {
      return lock.getUserId();
    }

    public String getSessionId() {
      return lock.getSessionId();
    }

    /**
     * Always null; the wrapped lock is not asked for a changelist.
     */
    public String getChangelistId() {
      return null;
    }

    public String getDescription() {
      return lock.getDescription();
    }

    public long getRemainingProtectionSpan() throws LockingException {
      try {
        return lock.getRemainingProtectionSpan();
      } catch (com.sap.portal.locks.LockingException e) {
        throw new LockingException(e);
      }
    }

    public long getRemainigLifespan() throws LockingException {
      try {
        return lock.getRemainigLifespan();
      } catch (com.sap.portal.locks.LockingException e) {
        throw new LockingException(e);
      }
    }

    public LockState getState() throws LockingException {
      try {
        // The manager's state is copied by its int value into a new LockState, which compares
        // equal to ACTIVE, INACTIVE or BROKEN by that value.
        return new LockState(lock.getState().getAsInt());
      } catch (com.sap.portal.locks.LockingException e) {
        throw new LockingException(e);
      }
    }

    public LockState getStateAndRefresh(String userId, String sessionId) throws LockingException {
      try {
        return new LockState(lock.getStateAndRefresh(userId, sessionId).getAsInt());
      } catch (com.sap.portal.locks.LockingException e) {
        throw new LockingException(e);
      }
    }

    public void refresh(String userId, String sessionId) throws LockingException {
      try {
        lock.refresh(userId, sessionId);
      } catch (com.sap.portal.locks.LockingException e) {
        throw new LockingException(e);
      }
    }

    public void release(String userId, String sessionId) throws LockingException {
      try {
        lock.release(userId, sessionId);
      } catch (com.sap.portal.locks.LockingException e) {
        throw new LockingException(e);
      }
    }

    public ILock take(String userId, String sessionId, String description) throws LockingException {
      return take(userId, sessionId, description, false);
    }

    public ILock take(String userId, String sessionId, String description, boolean administrativeMode) throws LockingException {
      try {
        // The wrapped lock is replaced by the taken one and this same wrapper is returned, so
        // earlier references to it follow the new lock.
        lock = lock.take(userId, sessionId, description, administrativeMode);
        return this;
      } catch (com.sap.portal.locks.LockingException e) {
        throw new LockingException(e);
      }
    }
  }
}
