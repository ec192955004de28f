/*
 * Sets and releases transport locks on objects named by URL, through the gl layer's lock handles.
 * One shared instance serves every caller, and it keeps no state, because each call builds a fresh
 * LockHandle for the URL. Setting a lock first tries to create it. If that fails, the handler
 * reads the existing lock and, when another user or session holds it, tries to take it over. A
 * failed take-over is reported as ObjectAlreadyLockedException with the current owner; other lock
 * failures are rethrown as TransportLockingException.
 */
package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.ILock;
import com.torberel.portal.pcd.gl.ILockHandle;
import com.torberel.portal.pcd.gl.LockHandle;
import com.torberel.portal.pcd.gl.LockingException;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.transport.IExtendedLockHandler;
import com.torberel.portal.transport.ILockHandler;
import com.torberel.portal.transport.ObjectAlreadyLockedException;
import com.torberel.portal.transport.TransportLockingException;

import java.util.Hashtable;

public class PcdTransportLockHandler implements IExtendedLockHandler
  {
    
    private PcdTransportLockHandler()
    {
    }
    
    /**
     * The instance is created eagerly when the class loads, and the private constructor keeps it
     * the only one.
     */
    private static final PcdTransportLockHandler INSTANCE = new PcdTransportLockHandler();
    
    public static final ILockHandler getInstance() {
      return INSTANCE;
    }
    
    public void setLock(String aObjectUrl, String aUserId, String aSessionId, String aDescription) throws TransportLockingException
    {
      // Passing null options means a forced take-over is never requested.
      setLock(aObjectUrl, aUserId, aSessionId, aDescription, null);
    }
    
    public void releaseLock(String aObjectUrl, String aUserId, String aSessionId) throws TransportLockingException
    {
      releaseLock(aObjectUrl, aUserId, aSessionId, null);
    }
    
    private ILockHandle getLockHandle(String aObjectUrl)
    {
      return new LockHandle(aObjectUrl);
    }
    
    public void releaseLock(String aObjectUrl, String aUserId, String aSessionId, Hashtable lockingOptions) throws TransportLockingException
    {
      // Looks up the existing lock and releases it for the given user and session; a
      // LockingException from either step becomes a TransportLockingException.
      ILockHandle lockHandle = getLockHandle(aObjectUrl);
      try {
        ILock lock = lockHandle.get();
        lock.release(aUserId, aSessionId);
      } catch (LockingException ex) {
        throw new TransportLockingException(ex);
      }
    }
    
    public void setLock(String aObjectUrl, String aUserId, String aSessionId, String aDescription, Hashtable lockingOptions)
      throws TransportLockingException
    {
      ILockHandle lockHandle = getLockHandle(aObjectUrl);
      
      try {
        // If creating the lock throws, the code falls through to inspect the lock that is already
        // there.
        lockHandle.create(aUserId, aSessionId, aDescription);
      } catch (LockingException ex) {
        ILock  lock          = null;
        String lockUserId    = null;
        String lockSessionId = null;
        
        try {
          lock          = lockHandle.get();
          lockUserId    = lock.getUserId();
          lockSessionId = lock.getSessionId();
        } catch (LockingException ex2) {
          throw new TransportLockingException("Failed to set lock for object " + aObjectUrl, ex2);
        } 

        
        // When the same user and session already hold the lock, nothing more happens, so locking
        // an object a second time from the same session succeeds.
        if (! (aUserId.equals(lockUserId) && aSessionId.equals(lockSessionId))) 
        {
          try {
            boolean forceTakeLock = false;
            // A forced take-over needs both non-null options and the configuration flag. Even
            // then, the option value must be Boolean.TRUE; a String "true", for instance, leaves
            // forceTakeLock false.
            if (lockingOptions != null 
                && GlConfiguration.getInstance().isImportForceTakeLocksOnOverwrite()) 
            {
              forceTakeLock = Boolean.TRUE.equals(lockingOptions.get("com.torberel.portal.transport.forceTakeLock"));
            }
            lock.take(aUserId, aSessionId, aDescription, forceTakeLock);
          } catch (LockingException e) {
            // Any failure to take the lock is reported with the owner that was read before the
            // attempt.
            throw new ObjectAlreadyLockedException(aObjectUrl, lockUserId, lockSessionId);
          }
        }
      }
    }
    
  }
