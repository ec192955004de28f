package com.torberel.portal.softcache;

import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

/**
 * <p>The cache optimizer thread periodically lets the cache manager traverse
 * the cache entries. The aim is to clear evicted entries.
 * <p> The wait time between two cache optimization runs is taken from the
 * tick length of the soft caches administration.
 * <p> Be careful by using the cache optimizer environment with caches having a large size.
 */
public class CacheOptimizer implements Runnable{

    private SoftCachesAdministration cacheAdmin = null;
    private Thread cacheOptimizerThread;
    /**
     * Not volatile, unlike the cleaner's flag, so the loop has no guarantee of seeing the value
     * that stop() writes.
     */
    private boolean stopped = false;
    private ITrace trace = null;
    ILocation cleanupLocation;
    /**
     * Stays null until setCacheManager is called. Until then the loop only sleeps and never
     * traverses.
     */
    private ICacheManager cacheManager = null;

    public CacheOptimizer(SoftCachesAdministration cacheAdmin,ITrace trace) {
        this.cacheAdmin = cacheAdmin;
        this.trace = trace;
        this.cleanupLocation = trace.getLocation("SoftCache.CleanUp");
    }
    public void setCacheManager(ICacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public synchronized void start() {
        // This method creates and starts a new thread as long as there is no other thread created by this instance
        if( cacheOptimizerThread == null ) {
            cacheOptimizerThread = new Thread( this, CacheOptimizer.class.getName() );
            cacheOptimizerThread.setName("Soft cache optimizer - appl. PCD");
            cacheOptimizerThread.setDaemon( true );
            trace.message(4, cleanupLocation, "[softcache.CacheOptimizer]: Cache optimization thread started.");
            cacheOptimizerThread.start();
        }
        else {
            throw new IllegalStateException( getClass().getName() + ".start(): Cache optimizer is already running." );
        }
    }
    /**
     * Calling stop() twice, or before start(), throws NullPointerException on the thread field.
     */
    public synchronized void stop() {
        stopped = true;
        cacheOptimizerThread.interrupt();
        cacheOptimizerThread = null;
        trace.message(4, cleanupLocation, "[softcache.CacheOptimizer] Cache optimisation thread stopped.");
    }
    public void run() {
        // Wait after VM startup -> optimize in intervals
        try {
            // An interrupt during this startup delay is only traced, and the loop then starts at
            // once.
            Thread.sleep(cacheAdmin.getWaitAfterVmStartup());
        }
        catch (InterruptedException e) {
            trace.message(4, cleanupLocation, "[softcache.CacheOptimizer] ",e);
        }
        while(!stopped) {
            try {
                if (cacheManager != null) {
                    trace.message(4, cleanupLocation, "[softcache.CacheOptimizer] Start cache optimization.");
                    cacheManager.traverse();
                    trace.message(4, cleanupLocation, "[softcache.CacheOptimizer] Cache optimization finished. Next start after "
                                  + cacheAdmin.getTickLength()," ms.");
                }
                // Sleeps one tick length between traversals, and also when no cache manager is
                // set.
                threadSleep();
            }
            catch(NoClassDefFoundError e) {
                trace.message(3, cleanupLocation,
                              "[softcache.CacheOptimizer] Classes from GL service are not available - Shutdown.",e);
                threadSleep();
            }
            catch(Exception e) {
                trace.message(3, cleanupLocation,
                              "[softcache.CacheOptimizer] Cache optimization exception: ",e.toString(),e);
                threadSleep();
            }
        }  // eof while(!stopped)
    }

    private void threadSleep() {
        try {
            // An interrupt only shortens this wait. The loop then checks the stop flag again.
            Thread.sleep(cacheAdmin.getTickLength());
        }
        catch (InterruptedException e) {
            trace.message(3, cleanupLocation, "[softcache.CacheOptimizer] Cache optimization error: ", e.toString(), e);
        }
    }
}
