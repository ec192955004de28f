/*
 * Stand-in for the application server's logging API (com.sap.tc.logging), which no registry serves.
 * Static helpers that write through a category and a location.
 */
package com.sap.tc.logging;

/**
 * log puts messageId and a space before the message, if one is given, and writes through the
 * category with the location. The trace methods write through the location alone.
 */
public final class SimpleLogger {
    private SimpleLogger() {
    }

    public static boolean isWritable(int severity, LogController controller) {
        return controller.beLogged(severity);
    }

    public static void log(int severity, Category category, Location location, String messageId, String message) {
        log(severity, category, location, messageId, message, null);
    }

    public static void log(int severity, Category category, Location location, String messageId, String message,
            Object[] args) {
        category.write(severity, location, messageId == null ? message : messageId + " " + message, args, null);
    }

    public static void trace(int severity, Location location, String message) {
        location.write(severity, null, message, null, null);
    }

    public static void trace(int severity, Location location, String message, Object[] args) {
        location.write(severity, null, message, args, null);
    }

    public static void traceThrowable(int severity, Location location, String message, Throwable t) {
        location.write(severity, null, message, null, t);
    }
}
