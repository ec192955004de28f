/*
 * Stand-in for the application server's logging API (com.sap.tc.logging), which no registry serves.
 * A named log controller with an effective severity; records go to the java.util.logging logger of the same name.
 */
package com.sap.tc.logging;

import java.text.MessageFormat;
import java.util.logging.Logger;

/**
 * Each controller starts at INFO and drops any record below it or at NONE and above. write formats
 * args with MessageFormat only when some are given, then logs under the controller's name through
 * java.util.logging.
 */
public abstract class LogController {
    private final String name;
    private final Logger logger;
    private int effectiveSeverity = Severity.INFO;

    protected LogController(String name) {
        this.name = name;
        this.logger = Logger.getLogger(name);
    }

    String getName() {
        return name;
    }

    public int getEffectiveSeverity() {
        return effectiveSeverity;
    }

    public void setEffectiveSeverity(int severity) {
        effectiveSeverity = severity;
    }

    public boolean beLogged(int severity) {
        return severity >= effectiveSeverity && severity < Severity.NONE;
    }

    public boolean beDebug() {
        return beLogged(Severity.DEBUG);
    }

    public boolean beInfo() {
        return beLogged(Severity.INFO);
    }

    public boolean beWarning() {
        return beLogged(Severity.WARNING);
    }

    public boolean beError() {
        return beLogged(Severity.ERROR);
    }

    void write(int severity, LogController other, String message, Object[] args, Throwable t) {
        if (!beLogged(severity)) {
            return;
        }
        String text = args == null || args.length == 0 || message == null ? message : MessageFormat.format(message, args);
        if (other != null) {
            text = "[" + other.getName() + "] " + text;
        }
        logger.logp(Severity.toLevel(severity), name, null, text, t);
    }
}
