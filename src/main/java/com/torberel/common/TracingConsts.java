package com.torberel.common;

import com.sap.tc.logging.Severity;

/**
 * Trace severities used by the navigation and page-builder applications with {@link PPLogger}.
 */
public interface TracingConsts {
    /**
     * Same Severity values as LoggingConsts, so INFO, WARNING and ERROR match across both.
     */
    int DEBUG = Severity.DEBUG;
    int PATH = Severity.PATH;
    int INFO = Severity.INFO;
    int WARNING = Severity.WARNING;
    int ERROR = Severity.ERROR;
}
