/*
 * Stand-in for the application server's timeout service ("timeout" interface), on a java.util.Timer: a
 * listener is called after the delay and then every interval, count times at most (0: no limit),
 * until it is unregistered. Listeners are told apart by equals.
 */
package com.sap.engine.services.timeout;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TimeoutManager {

    private final Timer timer = new Timer("TimeoutManager", true);
    private final Map<TimeoutListener, TimerTask> tasks = new HashMap<TimeoutListener, TimerTask>();

    public void registerTimeoutListener(TimeoutListener listener, long delay, long interval) {
        registerTimeoutListener(listener, false, delay, interval, 0);
    }

    public void registerTimeoutListener(TimeoutListener listener, long delay, long interval, long count) {
        registerTimeoutListener(listener, false, delay, interval, count);
    }

    public void registerTimeoutListener(TimeoutListener listener, boolean fixedRate, long delay, long interval) {
        registerTimeoutListener(listener, fixedRate, delay, interval, 0);
    }

    public synchronized void registerTimeoutListener(final TimeoutListener listener, boolean fixedRate, long delay, long interval, final long count) {
        unregisterTimeoutListener(listener);
        TimerTask task = new TimerTask() {
            private long runs = 0;

            public void run() {
                if (listener.check()) {
                    listener.timeout();
                }
                if (count > 0 && ++runs >= count) {
                    unregisterTimeoutListener(listener);
                }
            }
        };
        tasks.put(listener, task);
        if (interval <= 0) {
            timer.schedule(task, Math.max(0, delay));
        } else if (fixedRate) {
            timer.scheduleAtFixedRate(task, Math.max(0, delay), interval);
        } else {
            timer.schedule(task, Math.max(0, delay), interval);
        }
    }

    public synchronized void unregisterTimeoutListener(TimeoutListener listener) {
        TimerTask task = tasks.remove(listener);
        if (task != null) {
            task.cancel();
        }
    }
}
