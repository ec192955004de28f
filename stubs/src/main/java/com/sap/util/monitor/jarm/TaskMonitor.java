/*
 * Stand-in for the application server's request monitor (JARM, com.sap.util.monitor.jarm), which no
 * registry serves: only the members the project calls.
 * Hands out a monitor per thread; the time each component took is traced at com.sap.tc.logging's
 * debug level.
 */
package com.sap.util.monitor.jarm;

import com.sap.tc.logging.Location;
import java.util.HashMap;
import java.util.Map;

public class TaskMonitor implements IMonitor {
    private static final Location LOCATION = Location.getLocation("com.sap.util.monitor.jarm");
    private static final ThreadLocal<TaskMonitor> MONITORS = new ThreadLocal<TaskMonitor>();

    private final Map<String, Long> started = new HashMap<String, Long>();

    public static IMonitor getRequestMonitor(String user, String request) {
        TaskMonitor monitor = MONITORS.get();
        if (monitor == null) {
            monitor = new TaskMonitor();
            MONITORS.set(monitor);
        }
        return monitor;
    }

    public void startComponent(String component) {
        started.put(component, Long.valueOf(System.currentTimeMillis()));
    }

    public void endComponent(String component) {
        Long start = started.remove(component);
        if (start != null) {
            LOCATION.debugT(component + ": " + (System.currentTimeMillis() - start.longValue()) + " ms");
        }
    }

    public void endRequest(String request) {
        started.clear();
        MONITORS.remove();
    }
}
