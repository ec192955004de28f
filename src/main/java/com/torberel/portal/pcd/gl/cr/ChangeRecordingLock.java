/*
 * Adapts either a portal lock or, when no such lock is held, a change-recording checkout to the
 * ILock interface. While origLock is non-null, each call delegates to it. Otherwise the checkout
 * answers: the changelist owner is the user, the spans are unlimited and the state is ACTIVE. When
 * the checkout's owner refreshes, a real lock is created under the object's "pcd:" name and the
 * instance becomes a plain lock wrapper. Release drops that lock and returns the instance to
 * checkout mode, and take works only while a lock is held.
 */
package com.torberel.portal.pcd.gl.cr;

import com.sap.portal.locks.ILockManager;
import com.sap.portal.pcd.cr.IPcdChangeList;
import com.sap.portal.pcd.cr.IPcdObjectVersion;
import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import com.torberel.portal.pcd.gl.ILock;
import com.torberel.portal.pcd.gl.LockState;
import com.torberel.portal.pcd.gl.LockingException;
import com.torberel.portal.pcd.gl.admin.Pcd;

public class ChangeRecordingLock implements ILock {
   /**
    * Null means only the checkout exists; refresh and getStateAndRefresh set it, release clears
    * it, and isChangeRecordingLock reports on it.
    */
   private com.sap.portal.locks.ILock origLock;
   /**
    * Checkout record used when origLock is null; getChangelistId reads it even while a lock is
    * held.
    */
   private IPcdObjectVersion objVersion;
   
   public ChangeRecordingLock(IPcdObjectVersion objVersion, com.sap.portal.locks.ILock lock) {
      this.objVersion = objVersion;
      this.origLock = lock;
   }

   public String getUserId() throws LockingException {
      if (origLock != null)
         return origLock.getUserId();
      // Without a lock, the owner of the checkout's changelist counts as the lock holder.
      return objVersion.getChangeList().getOwnerId();
   }

   public String getSessionId() throws LockingException {
      if (origLock != null)
         return origLock.getSessionId();
	  // With no lock there is no session, so an explanatory text is returned in place of an id.
	  return "There is no session - the object is checked out in change recording";
   }

   public String getChangelistId() throws LockingException {
      if (objVersion != null) {
         IPcdChangeList cl = objVersion.getChangeList();
         if (cl != null)
            return cl.getChangeListId();
      }
      return null;
   }

   public String getDescription() throws LockingException {
      if (origLock != null)
          return origLock.getDescription();
      String objName = null;
      objName = objVersion.getObjectId();
	  // Drops everything up to and including the first colon, so an id such as "pcd:portal/page"
	  // gives "portal/page;Object is checked out"; with no colon indexOf gives -1 and the whole id
	  // is kept.
	  return objName.substring(objName.indexOf(':') + 1) + ";Object is checked out";
   }

   public long getRemainingProtectionSpan() throws LockingException {
      if (origLock != null)
         try {
            return origLock.getRemainingProtectionSpan();
         } catch (com.sap.portal.locks.LockingException e) {
            throw new LockingException(e);
         }
      // Without a lock no expiry is tracked here, so the largest long value is returned.
      return Long.MAX_VALUE;
   }

   public long getRemainigLifespan() throws LockingException {
      if (origLock != null)
         try {
            return origLock.getRemainigLifespan();
         } catch (com.sap.portal.locks.LockingException e) {
            throw new LockingException(e);
         }
      return Long.MAX_VALUE;
   }

   public LockState getState() throws LockingException {
      if (origLock != null) {
         try {
            // Rebuilds the state from its int value so callers receive this package's LockState
            // rather than the portal lock's type.
            return new LockState(origLock.getState().getAsInt());
         } catch (com.sap.portal.locks.LockingException e) {
            throw new LockingException(e);
         }
      }
      // Reports ACTIVE when no real lock exists, so callers treat a checkout as held.
      return LockState.ACTIVE;
   }

   public LockState getStateAndRefresh(String userId, String sessionId) throws LockingException {
      if (origLock != null) {
         LockState state;
         try {
            state = new LockState(origLock.getStateAndRefresh(userId, sessionId).getAsInt());
         } catch (com.sap.portal.locks.LockingException e) {
            throw new LockingException(e);
         }
         return state;
      }
      // Only the checkout owner may turn the checkout into a real lock; anyone else gets a
      // LockingException naming the owner.
      try {
         if (!objVersion.isOwnedBy(userId))
            throw new LockingException("refresh failed - the object is check out by another user: " + getUserId());
      } catch (PcdChangeRecordingException e) {
         throw new LockingException(e);
      }
      try {
         // getDescription still runs in checkout mode here, so the new lock carries the
         // "...;Object is checked out" text built from the object id.
         ILockManager lockManager = Pcd.getInstance().getLockManagerFactory().getLockManager("com.sap.portal.pcd");
         // Assigning origLock switches this instance to delegating mode for every later call.
         origLock = lockManager.create("pcd:" + objVersion.getObjectId(), userId, sessionId, getDescription());
         return new LockState(origLock.getState().getAsInt());
      } catch (com.sap.portal.locks.LockingException e) {
         throw new LockingException(e);
      }
   }

   public void refresh(String userId, String sessionId) throws LockingException {
      if (origLock != null) {
         try {
        	 origLock.refresh(userId, sessionId);
         } catch (com.sap.portal.locks.LockingException e) {
            throw new LockingException(e);
         }
      } else {
         // On the first refresh of a checkout-only instance the lock is created rather than
         // refreshed, after the same owner check as getStateAndRefresh.
         try {
            if (!objVersion.isOwnedBy(userId))
               throw new LockingException("refresh failed - the object is check out by another user: " + getUserId());
         } catch (PcdChangeRecordingException e) {
            throw new LockingException(e);
         }
         try {
            ILockManager lockManager = Pcd.getInstance().getLockManagerFactory().getLockManager("com.sap.portal.pcd");
            origLock = lockManager.create("pcd:" + objVersion.getObjectId(), userId, sessionId, getDescription());
         } catch (com.sap.portal.locks.LockingException e) {
            throw new LockingException(e);
         }
      }
   }

   /**
    * This is a locking release.
    * It releases only the underlying lock; a checkout for change recording cannot be released here.
    **/
   public void release(String userId, String sessionId) throws LockingException {
      if (origLock != null) {
         try {
			origLock.release(userId, sessionId);
		} catch (com.sap.portal.locks.LockingException e) {
			throw new LockingException(e);
		}
         // Clearing the field returns the instance to checkout mode, so a second release throws.
         origLock = null;
         return;
      }
      throw new LockingException("Unable to release change recording lock");
   }

   public ILock take(String userId, String sessionId, String description) throws LockingException {
      return take(userId, sessionId, description, false);
   }

   public ILock take(String userId, String sessionId, String description, boolean administrativeMode) throws LockingException {
      if (origLock != null) {
         try {
            // Checkout ownership is checked before the lock is taken, so another user cannot take
            // it, even in administrative mode.
            if (!objVersion.isOwnedBy(userId))
               throw new LockingException("Unable to take change recording lock");
            // The lock returned by take replaces the wrapped one, and this wrapper is returned to
            // the caller.
            origLock = origLock.take(userId, sessionId, description, administrativeMode);
         } catch (com.sap.portal.locks.LockingException e) {
            throw new LockingException(e);
         } catch (PcdChangeRecordingException e) {
            throw new LockingException(e);
         }
         return this;
      }
      throw new LockingException("Unable to take change recording lock");
   }
   
   /**
    * True exactly when only the checkout backs this instance.
    */
   public boolean isChangeRecordingLock(){
	   return origLock == null;
   }
   
}
