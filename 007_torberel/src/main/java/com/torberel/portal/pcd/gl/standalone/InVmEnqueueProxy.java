package com.torberel.portal.pcd.gl.standalone;

import com.torberel.portal.pcd.pl.IEnqueueProxy;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlRuntimeException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stand-in for the enqueue server of the application server in the standalone PCD: shared and
 * exclusive locks on object ids inside this Java VM, one read-write lock per table and id. A lock
 * that is not granted within the timeout fails with a PlRuntimeException.
 */
class InVmEnqueueProxy implements IEnqueueProxy {

  private final ConcurrentMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<String, ReentrantReadWriteLock>();

  private Lock getLock(String tableName, byte[] id, byte mode) {
    String key = tableName + ':' + PlBinaryId.byteArrayToString(id);
    ReentrantReadWriteLock lock = locks.get(key);
    if (lock == null) {
      locks.putIfAbsent(key, new ReentrantReadWriteLock());
      lock = locks.get(key);
    }
    return mode == MODE_EXCLUSIVE ? lock.writeLock() : lock.readLock();
  }

  public void lock(byte[] id, byte mode) {
    lock("", id, mode, TIMEOUT);
  }

  public void lock(String tableName, byte[] id, byte mode, int timeout) {
    try {
      if (!getLock(tableName, id, mode).tryLock(timeout, TimeUnit.MILLISECONDS)) {
        throw new PlRuntimeException("Enqueue lock not granted within " + timeout + " ms: " + tableName + " " + PlBinaryId.byteArrayToString(id));
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new PlRuntimeException(e);
    }
  }

  public void massLock(List<byte[]> ids, byte mode) {
    for (int i = 0; i < ids.size(); i++) {
      try {
        lock(ids.get(i), mode);
      } catch (RuntimeException e) {
        massUnlock(ids.subList(0, i), mode);
        throw e;
      }
    }
  }

  public void unlock(byte[] id, byte mode) {
    unlock("", id, mode);
  }

  public void unlock(String tableName, byte[] id, byte mode) {
    getLock(tableName, id, mode).unlock();
  }

  public void massUnlock(List<byte[]> ids, byte mode) {
    for (byte[] id : ids) {
      unlock(id, mode);
    }
  }
}
