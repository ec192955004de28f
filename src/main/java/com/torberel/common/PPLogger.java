/*
 * Wraps a logging Location for traces and a Category for logs: trace methods write to the
 * location, and log writes to the category with the location as its source.
 */
package com.torberel.common;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.SimpleLogger;

/**
 * Logger of the portal applications: traces to a location and logs to a category below "/System".
 */
public class PPLogger {
    private final Category category;
    private final Location location;

    public PPLogger(String categoryName, String locationName) {
        // The leading slash is stripped so the name is relative to Category.SYS_SERVER, e.g.
        // "/Applications/Nav" becomes "Applications/Nav".
        String name = categoryName.startsWith("/") ? categoryName.substring(1) : categoryName;
        this.category = Category.getCategory(Category.SYS_SERVER, name);
        this.location = Location.getLocation(locationName);
    }

    public boolean beTraced(int severity) {
        return location.beLogged(severity);
    }

    public void trace(int severity, String method, String message, Object... args) {
        // Checks the severity first, so the method name and message are only concatenated when the
        // trace is written; log makes no such check.
        if (beTraced(severity)) {
            location.logT(severity, method + ": " + message, args);
        }
    }

    public void traceThrowableT(int severity, String message, Throwable t) {
        SimpleLogger.traceThrowable(severity, location, message, t);
    }

    /**
     * Prefixes the message with the method name, like trace.
     */
    public void traceThrowableT(int severity, String message, Throwable t, String method) {
        SimpleLogger.traceThrowable(severity, location, method + ": " + message, t);
    }

    public void log(int severity, String message, Object... args) {
        category.logT(severity, location, message, args);
    }
}
