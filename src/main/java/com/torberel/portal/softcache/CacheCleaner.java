package com.torberel.portal.softcache;

import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

/**
 * This class is responsible for cleaning up all SoftCache instances, see SoftCachesAdministration: cleanInterval
 */
public class CacheCleaner implements Runnable {

    /**
     * Supplies the clean interval read before every sleep and the doCleanUp call run after it, so
     * a changed interval takes effect from the next cycle.
     */
    private SoftCachesAdministration cacheAdmin;
    private volatile Thread cacheCleanerThread;
    /**
     * Volatile so the worker thread sees the flag that stop() sets from another thread without
     * needing the monitor.
     */
    private volatile boolean stopped = false;

    ITrace trace;
    ILocation cleanupLocation;

    public CacheCleaner(SoftCachesAdministration cacheAdmin,ITrace trace) {
        this.cacheAdmin = cacheAdmin;
        this.trace = trace;
        this.cleanupLocation = trace.getLocation("SoftCache.CleanUp");
    }
    public synchronized void start() {
        // This method creates and starts a new thread as long as there is no other thread created by this instance
        if( cacheCleanerThread == null ) {
            stopped = false;
            cacheCleanerThread = new Thread( this, CacheCleaner.class.getName() );
            cacheCleanerThread.setDaemon( true );
            cacheCleanerThread.start();
        }
        else {
            throw new IllegalStateException( getClass().getName() + ".start(): CacheCleaner is already running." );
        }
    }
    /**
     * Calling stop() twice, or before start(), throws NullPointerException because the thread
     * field is already null. After stop() a new start() is allowed and creates a fresh thread.
     */
    public synchronized void stop() {
        stopped = true;
        cacheCleanerThread.interrupt();
        cacheCleanerThread = null;
    }
    public void run() {
            // Wait Interval -> Clean up
            // A thread that stop() and a new start() have replaced ends here too, although the new
            // start() has set stopped back to false.
            while( !stopped && cacheCleanerThread == Thread.currentThread() ) {
                trace.message(4,cleanupLocation,
                              "[softcache.Softcaches].CacheCleaner: next cleanup after " + cacheAdmin.getCleanInterval() + " ms.");

                // Wait a defined time span before this next clean up begins
                try {
                    Thread.sleep( cacheAdmin.getCleanInterval() );
                }
                catch( InterruptedException e ) {
                    // An interrupt that is not a stop request only cuts the current wait short,
                    // and a cleanup then runs right away.
                    if( stopped || cacheCleanerThread != Thread.currentThread() ){
                        break;
                    }
                }
                // Lets start this clean up
                try {
                    cacheAdmin.doCleanUp();
                }
                catch( RuntimeException e ) {
                    // Only RuntimeExceptions are caught, so one failed cleanup does not end the
                    // loop, but an Error does end the thread.
                    trace.message(1,cleanupLocation,
                                  "[softcache.Softcaches].CacheCleaner: Caught exception ",e);
                }
            }
    }

}
