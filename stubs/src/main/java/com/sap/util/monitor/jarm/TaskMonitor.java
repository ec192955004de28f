/*
 * Stand-in for the application server's request monitor (com.sap.util.monitor.jarm), which no
 * registry serves. Each thread has one request monitor; it times each component from its start to
 * its end and traces the times at DEBUG under com.sap.util.monitor.jarm when the request ends.
 */
package com.sap.util.monitor.jarm;

import com.sap.tc.logging.Location;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TaskMonitor implements IMonitor {

    private static final Location LOCATION = Location.getLocation("com.sap.util.monitor.jarm");

    private static final ThreadLocal<TaskMonitor> MONITORS = new ThreadLocal<TaskMonitor>();

    private final String user;
    private final String requestPrefix;
    private final Map<String, Long> started = new HashMap<String, Long>();
    private final Map<String, Long> durations = new LinkedHashMap<String, Long>();

    private TaskMonitor(String user, String requestPrefix) {
        this.user = user;
        this.requestPrefix = requestPrefix;
    }

    public static IMonitor getRequestMonitor(String user, String requestPrefix) {
        TaskMonitor monitor = MONITORS.get();
        if (monitor == null) {
            monitor = new TaskMonitor(user, requestPrefix);
            MONITORS.set(monitor);
        }
        return monitor;
    }

    public void startComponent(String component) {
        started.put(component, System.nanoTime());
    }

    public void endComponent(String component) {
        Long start = started.remove(component);
        if (start != null) {
            durations.put(component, (System.nanoTime() - start) / 1000000L);
        }
    }

    public void endRequest(String request) {
        if (LOCATION.beDebug()) {
            LOCATION.debugT(requestPrefix + " " + request + " of " + user + ": " + durations + " ms");
        }
        MONITORS.remove();
    }
}
