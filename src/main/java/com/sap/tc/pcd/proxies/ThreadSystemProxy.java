/*
 * Implements IPcdThreadSystem by forwarding each call to the ThreadSystem given to the
 * constructor, which must not be null.
 */
package com.sap.tc.pcd.proxies;

import com.sap.engine.frame.core.thread.ThreadSystem;
import com.torberel.portal.pcd.gl.internal.IPcdThreadSystem;

public class ThreadSystemProxy implements IPcdThreadSystem {

    private ThreadSystem threadSystem;

    /**
     * Constructor
     */
    public ThreadSystemProxy(ThreadSystem threadSystem) {
        super();
        this.threadSystem = threadSystem;
    }

    @Override
    public void executeInDedicatedThread(Runnable runnable, String taskDescription, String threadName) {
        threadSystem.executeInDedicatedThread(runnable, taskDescription, threadName);
    }

    @Override
    public void startThread(Runnable runnable, String taskDescription, String threadName) {
        // startThread always passes false as the fourth argument of ThreadSystem.startThread, and
        // callers cannot change it.
        threadSystem.startThread(runnable, taskDescription, threadName, false);
    }

}
