/*
 * Stand-in for the application server around the web program: when the web application starts,
 * the server (ApplicationServer, from the settings named by the context parameter
 * "application-server.settings") is started, so its services run before the portal's dispatcher;
 * when the web application ends, the server is stopped.
 */
package com.sap.engine.boot;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ServiceStartListener implements ServletContextListener {

    private ApplicationServer server;

    public void contextInitialized(ServletContextEvent event) {
        try {
            server = new ApplicationServer(ApplicationServer.loadSettings(event.getServletContext().getInitParameter("application-server.settings")));
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("Start of the application server failed: " + e, e);
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
