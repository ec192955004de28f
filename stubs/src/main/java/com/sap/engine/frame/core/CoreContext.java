/*
 * Stand-in for the application server's core context: gives a service the server's thread system.
 */
package com.sap.engine.frame.core;

import com.sap.engine.frame.core.thread.ThreadSystem;

public class CoreContext {

    private final ThreadSystem threadSystem;

    public CoreContext(ThreadSystem threadSystem) {
        this.threadSystem = threadSystem;
    }

    public ThreadSystem getThreadSystem() {
        return threadSystem;
    }
}
