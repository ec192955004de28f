/*
 * Implements IPcdTimeoutManager on top of a TimeoutManager. Each registration wraps the PCD
 * listener in a new TimeoutListenerProxy and forwards the delay, interval, count and fixed-rate
 * arguments unchanged. No wrapper is stored. Unregistration builds another wrapper for the same
 * listener, and it equals the registered one because TimeoutListenerProxy compares by the wrapped
 * listener.
 */
package com.sap.tc.pcd.proxies;

import com.sap.engine.services.timeout.TimeoutManager;
import com.torberel.portal.pcd.gl.internal.IPcdTimeoutListener;
import com.torberel.portal.pcd.gl.internal.IPcdTimeoutManager;

public class TimeoutManagerProxy implements IPcdTimeoutManager {

    private TimeoutManager timeoutManager;

    /**
     * Constructor
     */
    public TimeoutManagerProxy(TimeoutManager aTimeoutManager) {
        super();
        this.timeoutManager = aTimeoutManager;
    }

    /**
     * @see com.torberel.portal.pcd.gl.internal.IPcdTimeoutManager#registerTimeoutListener(com.torberel.portal.pcd.gl.internal.IPcdTimeoutListener,
     * long, long)
     */
    @Override
    public void registerTimeoutListener(IPcdTimeoutListener listener, long delay, long interval) {
        // A new wrapper is made on every call, so registering the same listener twice hands the
        // manager two wrappers that are equal to each other.
        timeoutManager.registerTimeoutListener(new TimeoutListenerProxy(listener), delay, interval);
    }

    /**
     * @see com.torberel.portal.pcd.gl.internal.IPcdTimeoutManager#registerTimeoutListener(com.torberel.portal.pcd.gl.internal.IPcdTimeoutListener,
     * long, long, long)
     */
    @Override
    public void registerTimeoutListener(IPcdTimeoutListener listener, long delay, long interval, long count) {
        timeoutManager.registerTimeoutListener(new TimeoutListenerProxy(listener), delay, interval, count);
    }

    /**
     * @see com.torberel.portal.pcd.gl.internal.IPcdTimeoutManager#registerTimeoutListener(com.torberel.portal.pcd.gl.internal.IPcdTimeoutListener,
     * boolean, long, long)
     */
    @Override
    public void registerTimeoutListener(IPcdTimeoutListener listener, boolean fixedRate, long delay, long interval) {
        // fixedRate and the timing values go to the matching TimeoutManager overload as given.
        timeoutManager.registerTimeoutListener(new TimeoutListenerProxy(listener), fixedRate, delay, interval);
    }

    /**
     * @see com.torberel.portal.pcd.gl.internal.IPcdTimeoutManager#registerTimeoutListener(com.torberel.portal.pcd.gl.internal.IPcdTimeoutListener,
     * boolean, long, long, long)
     */
    @Override
    public void registerTimeoutListener(IPcdTimeoutListener listener, boolean fixedRate, long delay, long interval,
            long count) {
        timeoutManager.registerTimeoutListener(new TimeoutListenerProxy(listener), fixedRate, delay, interval, count);
    }

    /**
     * @see com.torberel.portal.pcd.gl.internal.IPcdTimeoutManager#unregisterTimeoutListener(com.torberel.portal.pcd.gl.internal.IPcdTimeoutListener)
     */
    @Override
    public void unregisterTimeoutListener(IPcdTimeoutListener listener) {
        // This fresh wrapper has the same hash code as the wrapper passed at registration and
        // compares equal to it, so a lookup by equals or hash code matches that wrapper.
        timeoutManager.unregisterTimeoutListener(new TimeoutListenerProxy(listener));
    }

}
