/*
 * Stand-in for the application server's logging API (com.sap.tc.logging), which no registry serves.
 * A trace location named after a class or package; records go to java.util.logging.
 */
package com.sap.tc.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * getLocation keeps one location per name in a concurrent map and uses putIfAbsent, so callers
 * racing on a new name still get the same instance; the Class and Object forms use the class name.
 * The trace methods pass no other controller to write, so no bracketed prefix is added; the
 * sub-location forms add one. The default effective severity is INFO, so debugT and pathT write
 * nothing until setEffectiveSeverity lowers it.
 */
public class Location extends LogController {
    private static final ConcurrentMap<String, Location> LOCATIONS = new ConcurrentHashMap<String, Location>();

    protected Location(String name) {
        super(name);
    }

    public static Location getLocation(String name) {
        Location location = LOCATIONS.get(name);
        if (location == null) {
            LOCATIONS.putIfAbsent(name, new Location(name));
            location = LOCATIONS.get(name);
        }
        return location;
    }

    public static Location getLocation(Class<?> clazz) {
        return getLocation(clazz.getName());
    }

    public static Location getLocation(Object object) {
        return getLocation(object.getClass());
    }

    public String getLocationName() {
        return getName();
    }

    public void logT(int severity, String message) {
        write(severity, null, message, null, null);
    }

    public void logT(int severity, String message, Object[] args) {
        write(severity, null, message, args, null);
    }

    public void debugT(String message) {
        write(Severity.DEBUG, null, message, null, null);
    }

    public void debugT(String message, Object[] args) {
        write(Severity.DEBUG, null, message, args, null);
    }

    public void pathT(String message) {
        write(Severity.PATH, null, message, null, null);
    }

    public void pathT(String message, Object[] args) {
        write(Severity.PATH, null, message, args, null);
    }

    public void infoT(String message) {
        write(Severity.INFO, null, message, null, null);
    }

    public void infoT(String message, Object[] args) {
        write(Severity.INFO, null, message, args, null);
    }

    public void warningT(String message) {
        write(Severity.WARNING, null, message, null, null);
    }

    public void warningT(String message, Object[] args) {
        write(Severity.WARNING, null, message, args, null);
    }

    public void errorT(String message) {
        write(Severity.ERROR, null, message, null, null);
    }

    public void errorT(String message, Object[] args) {
        write(Severity.ERROR, null, message, args, null);
    }

    public void traceThrowableT(int severity, String message, Throwable t) {
        write(severity, null, message, null, t);
    }

    public void traceThrowableT(int severity, String subLocation, String message, Throwable t) {
        write(severity, null, "[" + subLocation + "] " + message, null, t);
    }

    public void traceThrowableT(int severity, String message, Object[] args, Throwable t) {
        write(severity, null, message, args, t);
    }

    public void debugT(String subLocation, String message) {
        write(Severity.DEBUG, null, "[" + subLocation + "] " + message, null, null);
    }

    public void infoT(String subLocation, String message) {
        write(Severity.INFO, null, "[" + subLocation + "] " + message, null, null);
    }

    public void warningT(String subLocation, String message) {
        write(Severity.WARNING, null, "[" + subLocation + "] " + message, null, null);
    }

    public void errorT(String subLocation, String message) {
        write(Severity.ERROR, null, "[" + subLocation + "] " + message, null, null);
    }
}
