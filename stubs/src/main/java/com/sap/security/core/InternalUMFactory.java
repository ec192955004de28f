/*
 * Stand-in for the user-management API's core (com.sap.security.core), which no registry serves: only the members the project calls.
 * Hands out traces that write to com.sap.tc.logging.
 */
package com.sap.security.core;

import com.sap.security.core.util.IUMTrace;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

public class InternalUMFactory {
    public static IUMTrace getTrace(String versionString) {
        final Location location = Location.getLocation("com.sap.security.core.usermanagement");
        return new IUMTrace() {
            public boolean beInfo() {
                return location.beLogged(Severity.INFO);
            }

            public void entering(String method, Object[] args) {
                location.infoT(method + " entered");
            }

            public void infoT(String method, String message) {
                location.infoT(method + ": " + message);
            }

            public void infoT(String method, Throwable exception) {
                location.traceThrowableT(Severity.INFO, method, exception);
            }

            public void infoT(String method, String message, Throwable exception) {
                location.traceThrowableT(Severity.INFO, method + ": " + message, exception);
            }

            public void infoT(String method, String message, Object[] args) {
                location.infoT(method + ": " + message + " " + java.util.Arrays.asList(args));
            }

            public void warningT(String method, String message, Throwable exception) {
                location.traceThrowableT(Severity.WARNING, method + ": " + message, exception);
            }
        };
    }
}
