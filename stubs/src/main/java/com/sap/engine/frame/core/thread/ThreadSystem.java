/*
 * Stand-in for the application server's thread system: runs tasks in threads of their own and gives bounded
 * executors, on plain java.lang threads.
 */
package com.sap.engine.frame.core.thread;

import com.sap.engine.frame.core.thread.execution.Executor;

public class ThreadSystem {

    public void startThread(Runnable task, String taskDescription, String threadName, boolean system) {
        Thread thread = new Thread(task, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public void executeInDedicatedThread(Runnable task, String taskDescription, String threadName) {
        startThread(task, taskDescription, threadName, false);
    }

    public Executor createExecutor(String name, int maxParallel, int maxQueued) {
        return new Executor(name, maxParallel, maxQueued);
    }

    public void destroyExecutor(Executor executor) {
        executor.shutdown();
    }
}
