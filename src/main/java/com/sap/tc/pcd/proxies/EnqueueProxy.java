/*
 * Keeps re-entrant shared and exclusive locks in one static map whose monitor guards every entry:
 * lock waits on that monitor until its entry is grantable or the deadline passes, and unlock wakes
 * all waiters after each release. Entries with no holders are removed, so the map only holds keys
 * that are locked or being waited for. Keys join the table name and the id in hex.
 */
package com.sap.tc.pcd.proxies;

import com.sap.engine.frame.ApplicationServiceContext;
import com.torberel.portal.pcd.pl.IEnqueueProxy;
import com.torberel.portal.pcd.pl.PlRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enqueue locks of the PCD persistence layer, held by the locking thread: shared locks exclude
 * exclusive locks of other threads, exclusive locks exclude all locks of other threads, and a
 * thread may take a lock it holds again. One lock table serves all nodes of the server process.
 * A lock not granted within the timeout (ms) fails with PlRuntimeException.
 */
public class EnqueueProxy implements IEnqueueProxy {

  /**
   * Table used by the two-argument lock and unlock, and therefore by massLock and massUnlock.
   */
  private static final String DEFAULT_TABLE = "EP_OBJECTS";

  /**
   * Static, so every EnqueueProxy instance shares it; all reads and writes of entries happen while
   * synchronized on it.
   */
  private static final Map<String, LockEntry> LOCKS = new HashMap<String, LockEntry>();

  /**
   * Only used in exception messages; stays empty until init is called.
   */
  private String nodeName = "";

  /**
   * exclusiveCount counts the nested exclusive holds of exclusiveOwner; shared maps each holding
   * thread to its own hold count.
   */
  private static class LockEntry {
    Thread exclusiveOwner;
    int exclusiveCount;
    final Map<Thread, Integer> shared = new HashMap<Thread, Integer>();

    boolean grantable(Thread thread, byte mode) {
      if (exclusiveOwner != null && exclusiveOwner != thread) {
        return false;
      }
      // Shared requests pass unless another thread holds exclusive. Exclusive requests also need
      // no shared holder other than the caller. For example, if thread A alone holds shared, A
      // gets exclusive, but if B holds shared too, A waits.
      return mode == MODE_SHARED || shared.isEmpty() || (shared.size() == 1 && shared.containsKey(thread));
    }

    boolean isFree() {
      return exclusiveOwner == null && shared.isEmpty();
    }
  }

  public void init(ApplicationServiceContext serviceContext) {
    nodeName = serviceContext.getClusterContext().getClusterMonitor().getCurrentParticipant().getName();
  }

  public void lock(byte[] id, byte mode) {
    lock(DEFAULT_TABLE, id, mode, TIMEOUT);
  }

  public void lock(String tableName, byte[] id, byte mode, int timeout) {
    String key = key(tableName, id);
    Thread thread = Thread.currentThread();
    // The deadline is set before entering the monitor, so time spent blocked on it counts too;
    // with a timeout of zero or less, a lock that cannot be granted at once fails.
    long deadline = System.currentTimeMillis() + timeout;
    synchronized (LOCKS) {
      LockEntry entry = LOCKS.get(key);
      if (entry == null) {
        entry = new LockEntry();
        LOCKS.put(key, entry);
      }
      while (!entry.grantable(thread, mode)) {
        long wait = deadline - System.currentTimeMillis();
        if (wait <= 0) {
          // Drops an entry this call created but that nobody holds, so a failed request leaves no
          // empty entry behind.
          if (entry.isFree()) {
            LOCKS.remove(key);
          }
          throw new PlRuntimeException("[EnqueueProxy on " + nodeName + "] lock " + key + " not granted within " + timeout + "ms");
        }
        try {
          // The wait gives up the monitor and can return on any notifyAll or spuriously, which is
          // why the loop re-checks grantable.
          LOCKS.wait(wait);
        } catch (InterruptedException e) {
          // Restores the interrupt flag that InterruptedException cleared before reporting the
          // failure.
          Thread.currentThread().interrupt();
          throw new PlRuntimeException("[EnqueueProxy on " + nodeName + "] interrupted while waiting for lock " + key, e);
        }
        // the entry may have been removed and replaced while waiting
        LockEntry current = LOCKS.get(key);
        // If unlock removed the entry and nobody replaced it, this one is put back so the hold
        // recorded below can be found by unlock; otherwise the current entry is used so all
        // threads count on the same object.
        if (current == null) {
          LOCKS.put(key, entry);
        } else {
          entry = current;
        }
      }
      if (mode == MODE_SHARED) {
        Integer count = entry.shared.get(thread);
        entry.shared.put(thread, count == null ? 1 : count + 1);
      } else {
        entry.exclusiveOwner = thread;
        entry.exclusiveCount++;
      }
    }
  }

  public void massLock(List<byte[]> ids, byte mode) {
    // Records only the ids actually granted, so a rollback never releases an id this call did not
    // lock.
    List<byte[]> locked = new ArrayList<byte[]>(ids.size());
    try {
      for (byte[] id : ids) {
        lock(id, mode);
        locked.add(id);
      }
    } catch (RuntimeException e) {
      // Releases the locks already taken in this call, then rethrows; the id that failed was never
      // added.
      massUnlock(locked, mode);
      throw e;
    }
  }

  public void unlock(byte[] id, byte mode) {
    unlock(DEFAULT_TABLE, id, mode);
  }

  public void unlock(String tableName, byte[] id, byte mode) {
    String key = key(tableName, id);
    Thread thread = Thread.currentThread();
    synchronized (LOCKS) {
      LockEntry entry = LOCKS.get(key);
      // Unlocking a key that has no entry does nothing.
      if (entry == null) {
        return;
      }
      if (mode == MODE_SHARED) {
        Integer count = entry.shared.get(thread);
        if (count != null && count > 1) {
          entry.shared.put(thread, count - 1);
        } else {
          entry.shared.remove(thread);
        }
      } else if (entry.exclusiveOwner == thread && --entry.exclusiveCount == 0) {
        entry.exclusiveOwner = null;
      }
      if (entry.isFree()) {
        LOCKS.remove(key);
      }
      // Wakes waiters on every key, since all of them wait on the same monitor; each one re-checks
      // its own entry.
      LOCKS.notifyAll();
    }
  }

  public void massUnlock(List<byte[]> ids, byte mode) {
    for (byte[] id : ids) {
      unlock(id, mode);
    }
  }

  private static String key(String tableName, byte[] id) {
    StringBuilder sb = new StringBuilder(tableName).append(':');
    for (byte b : id) {
      // Two lowercase hex digits per byte, e.g. table EP_OBJECTS and id {0x0A, 0xFF} give
      // "EP_OBJECTS:0aff"; an empty id gives "EP_OBJECTS:".
      sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return sb.toString();
  }
}
