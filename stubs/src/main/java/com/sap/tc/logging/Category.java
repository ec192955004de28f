/*
 * Stand-in for the application server's logging API (com.sap.tc.logging), which no registry serves.
 * A log category; each record names the trace location it comes from.
 */
package com.sap.tc.logging;

/**
 * Each method logs through LogController.write, which puts the location's name in brackets before
 * the text. getCategory makes a new, uncached category named after the parent's name, a slash and
 * the given name. warningT with a sub-location adds that in brackets too.
 */
public class Category extends LogController {
    public static final Category SYS_SERVER = new Category("/System/Server");
    public static final Category SYS_SECURITY = new Category("/System/Security");
    public static final Category SYS_CHANGES = new Category("/System/Changes");

    protected Category(String name) {
        super(name);
    }

    public static Category getCategory(Category parent, String name) {
        return new Category(parent.getName() + "/" + name);
    }

    public void logT(int severity, Location location, String message) {
        write(severity, location, message, null, null);
    }

    public void logT(int severity, Location location, String message, Object[] args) {
        write(severity, location, message, args, null);
    }

    public void logThrowableT(int severity, Location location, String message, Throwable t) {
        write(severity, location, message, null, t);
    }

    public void logThrowableT(int severity, Location location, String message, Object[] args, Throwable t) {
        write(severity, location, message, args, t);
    }

    public void infoT(Location location, String message) {
        write(Severity.INFO, location, message, null, null);
    }

    public void infoT(Location location, String message, Object[] args) {
        write(Severity.INFO, location, message, args, null);
    }

    public void warningT(Location location, String message) {
        write(Severity.WARNING, location, message, null, null);
    }

    public void warningT(Location location, String message, Object[] args) {
        write(Severity.WARNING, location, message, args, null);
    }

    public void errorT(Location location, String message) {
        write(Severity.ERROR, location, message, null, null);
    }

    public void errorT(Location location, String message, Object[] args) {
        write(Severity.ERROR, location, message, args, null);
    }

    public void warningT(Location location, String subLocation, String message) {
        write(Severity.WARNING, location, "[" + subLocation + "] " + message, null, null);
    }
}
