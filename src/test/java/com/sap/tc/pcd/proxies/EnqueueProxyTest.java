/*
 * Checks the locking rules of EnqueueProxy: the test thread takes and releases locks, and each
 * probe runs on another thread. Shared locks coexist with each other, an exclusive lock keeps out
 * everything else, and an exclusive lock taken twice needs two unlocks. Probes use a timeout of
 * 100 and are awaited for at most five seconds.
 */
package com.sap.tc.pcd.proxies;

import static org.junit.Assert.assertEquals;

import com.torberel.portal.pcd.pl.IEnqueueProxy;
import com.torberel.portal.pcd.pl.PlRuntimeException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EnqueueProxyTest {

  private static final byte[] ID = {1, 2, 3};

  /** What another thread gets for the lock of the given mode: "granted" or "refused" after the timeout. */
  private static String tryFromOtherThread(final EnqueueProxy proxy, final byte mode) throws Exception {
    // A new single-thread executor per probe guarantees that a thread other than the holder asks;
    // it is shut down in finally.
    ExecutorService other = Executors.newSingleThreadExecutor();
    try {
      return other.submit(new Callable<String>() {
        public String call() {
          try {
            // A granted probe unlocks at once, so it leaves the lock state as it found it.
            proxy.lock("T", ID, mode, 100);
          } catch (PlRuntimeException e) {
            return "refused";
          }
          proxy.unlock("T", ID, mode);
          return "granted";
        }
      }).get(5, TimeUnit.SECONDS);
    } finally {
      other.shutdown();
    }
  }

  /** An exclusive lock keeps out other threads until its holder has released it as often as it took it. */
  @Test
  public void exclusiveLockExcludesOtherThreadsUntilReleased() throws Exception {
    EnqueueProxy proxy = new EnqueueProxy();
    proxy.lock("T", ID, IEnqueueProxy.MODE_SHARED, 100);
    assertEquals("granted", tryFromOtherThread(proxy, IEnqueueProxy.MODE_SHARED));
    // The other thread's exclusive request is refused while the test thread holds a shared lock.
    assertEquals("refused", tryFromOtherThread(proxy, IEnqueueProxy.MODE_EXCLUSIVE));

    // The holder of the shared lock may also take the exclusive lock, and take it twice.
    proxy.lock("T", ID, IEnqueueProxy.MODE_EXCLUSIVE, 100);
    proxy.lock("T", ID, IEnqueueProxy.MODE_EXCLUSIVE, 100);
    assertEquals("refused", tryFromOtherThread(proxy, IEnqueueProxy.MODE_SHARED));
    proxy.unlock("T", ID, IEnqueueProxy.MODE_EXCLUSIVE);
    // One of two exclusive locks is released, so others are still kept out.
    assertEquals("refused", tryFromOtherThread(proxy, IEnqueueProxy.MODE_SHARED));
    proxy.unlock("T", ID, IEnqueueProxy.MODE_EXCLUSIVE);
    assertEquals("granted", tryFromOtherThread(proxy, IEnqueueProxy.MODE_SHARED));
    proxy.unlock("T", ID, IEnqueueProxy.MODE_SHARED);
    // With no lock left, another thread gets even the exclusive lock.
    assertEquals("granted", tryFromOtherThread(proxy, IEnqueueProxy.MODE_EXCLUSIVE));
  }
}
