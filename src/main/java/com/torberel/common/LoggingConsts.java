package com.torberel.common;

import com.sap.tc.logging.Severity;

/**
 * Log severities used by the navigation and page-builder applications with {@link PPLogger#log}.
 */
public interface LoggingConsts {
    /**
     * Taken from Severity, so they can be passed straight to PPLogger.log.
     */
    int INFO = Severity.INFO;
    int WARNING = Severity.WARNING;
    int ERROR = Severity.ERROR;
}
