/*
 * Stand-in for the application server's request monitor (JARM, com.sap.util.monitor.jarm), which no
 * registry serves: only the members the project calls.
 * A request's monitor: times its components.
 */
package com.sap.util.monitor.jarm;

public interface IMonitor {
    void startComponent(String component);

    void endComponent(String component);

    void endRequest(String request);
}
