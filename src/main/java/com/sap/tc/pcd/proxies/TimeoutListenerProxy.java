/*
 * Adapts an IPcdTimeoutListener to the TimeoutListener interface. check and timeout are forwarded,
 * and equality and hash code follow the wrapped listener, so separate wrappers of one listener
 * count as the same listener.
 */
package com.sap.tc.pcd.proxies;

import com.sap.engine.services.timeout.TimeoutListener;
import com.torberel.portal.pcd.gl.internal.IPcdTimeoutListener;

public class TimeoutListenerProxy implements TimeoutListener {

    private IPcdTimeoutListener listener;

    // constructor
    // -------------------------------------------------------------------------

    public TimeoutListenerProxy(IPcdTimeoutListener aListener) {
        listener = aListener;
    }

    // TimeoutListener implementation
    // -------------------------------------------------------------------------

    /**
     * @see com.sap.engine.services.timeout.TimeoutListener#check()
     */
    @Override
    public boolean check() {
        return listener.check();
    }

    /**
     * @see com.sap.engine.services.timeout.TimeoutListener#timeout()
     */
    @Override
    public void timeout() {
        listener.timeout();
    }

    // equals and hashCode
    // -------------------------------------------------------------------------

    @Override
    public int hashCode() {
        // Uses the wrapped listener's hash, matching equals, which also compares by the wrapped
        // listener.
        return listener.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // proxies wrapping the same listener are equal
        if (obj instanceof TimeoutListenerProxy) {
            // Compares the wrapped listeners, not proxy identity. TimeoutManagerProxy relies on
            // this when it unregisters with a fresh proxy.
            return listener.equals(((TimeoutListenerProxy) obj).listener);
        }
        return listener.equals(obj);
    }
}
