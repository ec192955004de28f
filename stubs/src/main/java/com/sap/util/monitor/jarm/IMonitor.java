/*
 * Stand-in for the application server's request monitor (com.sap.util.monitor.jarm), which no
 * registry serves: times the components of a request.
 */
package com.sap.util.monitor.jarm;

public interface IMonitor {

    public void startComponent(String component);

    public void endComponent(String component);

    public void endRequest(String request);
}
