/*
 * Stand-in for the application server's thread system: an executor with a bounded number of threads and of
 * waiting tasks.
 */
package com.sap.engine.frame.core.thread.execution;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Executor {

    private final ThreadPoolExecutor pool;

    public Executor(final String name, int maxParallel, int maxQueued) {
        pool = new ThreadPoolExecutor(maxParallel, maxParallel, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(Math.max(1, maxQueued)),
                new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, name);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    public void shutdown() {
        pool.shutdown();
    }
}
