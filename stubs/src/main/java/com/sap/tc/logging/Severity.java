/*
 * Stand-in for the application server's logging API (com.sap.tc.logging), which no registry serves.
 * Only the members the project calls; log records are handed on to java.util.logging.
 */
package com.sap.tc.logging;

import java.util.logging.Level;

public final class Severity {
    public static final int ALL = 0;
    public static final int DEBUG = 100;
    public static final int PATH = 200;
    public static final int INFO = 300;
    public static final int WARNING = 400;
    public static final int ERROR = 500;
    public static final int FATAL = 600;
    public static final int NONE = 701;

    private Severity() {
    }

    static Level toLevel(int severity) {
        if (severity >= NONE) {
            return Level.OFF;
        }
        if (severity >= ERROR) {
            return Level.SEVERE;
        }
        if (severity >= WARNING) {
            return Level.WARNING;
        }
        if (severity >= INFO) {
            return Level.INFO;
        }
        return severity >= PATH ? Level.FINER : Level.FINE;
    }
}
