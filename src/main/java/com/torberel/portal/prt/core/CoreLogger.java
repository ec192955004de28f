/*
 * Loggers that filter records by an active flag and a level, then write them to a trace Location,
 * by default one named "com.sap.portal.prt.logger." plus the logger's name. Every instance also
 * serves as a logger context. getLogger looks a name up in one static table shared by all
 * instances and creates the logger on first use, so the same name always yields the same object.
 * The warning, info and severe shortcuts all end in the four-argument log method.
 */
package com.torberel.portal.prt.core;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.logger.ILoggerContext;
import com.torberel.portal.prt.logger.Level;

import java.util.Hashtable;

/**
 * The portal loggers; each hands its records to the trace location of its name.
 */
public class CoreLogger implements ILogger, ILoggerContext
{
    /**
     * Keyed by logger name; getLogger also locks it, so lookup and insert happen as one step.
     */
    private static final Hashtable mm_loggers = new Hashtable();
    private String mm_name;
    private Location mm_location;
    /**
     * New loggers start active at WARNING, with no pattern.
     */
    private Level mm_level = Level.WARNING;
    private boolean mm_active = true;
    private String mm_pattern;

    CoreLogger(String name)
    {
        mm_name = name;
        mm_location = Location.getLocation("com.sap.portal.prt.logger." + name);
    }

    // ILoggerContext

    public String getPath()
    {
        return "";
    }

    public ILogger getLogger(String name)
    {
        // Without this lock, two threads asking for a new name could each create and store their
        // own logger.
        synchronized (mm_loggers) {
            ILogger logger = (ILogger) mm_loggers.get(name);
            if (logger == null) {
                logger = new CoreLogger(name);
                mm_loggers.put(name, logger);
            }
            return logger;
        }
    }

    public ILogger getLogger()
    {
        return getLogger("default_logger");
    }

    public String getName()
    {
        return mm_name;
    }

    // ILogger

    public Level getLevel()
    {
        return mm_level;
    }

    public void setLevel(Level level)
    {
        mm_level = level;
    }

    /**
     * Parameters and context are ignored; the level and flags keep their values.
     */
    public void initialize(Hashtable params, ILoggerContext context)
    {
    }

    public boolean isActive()
    {
        return mm_active;
    }

    public void setActive(boolean active)
    {
        mm_active = active;
    }

    public void setPattern(String pattern)
    {
        mm_pattern = pattern;
    }

    public String getPattern()
    {
        return mm_pattern;
    }

    public void setLocationName(String locationName)
    {
        // Replaces the location only; the logger's name stays, and the table still finds it under
        // that name.
        mm_location = Location.getLocation(locationName);
    }

    public String getLocationName()
    {
        return mm_location.getLocationName();
    }

    public void log(String msg, Level level)
    {
        log(null, null, msg, level);
    }

    public void log(Throwable t, String msg, Level level)
    {
        log(null, t, msg, level);
    }

    public void log(Object param, String msg, Level level)
    {
        log(param, null, msg, level);
    }

    /**
     * Writes when the logger is active and the level is not finer than the logger's level.
     */
    public void log(Object param, Throwable t, String msg, Level level)
    {
        // A record passes only when its level's int value is at or below the logger's; with the
        // logger at OFF nothing passes at all.
        if (!mm_active || level.intValue() > mm_level.intValue() || mm_level.intValue() == Level.OFF_ID)
            return;
        // A parameter becomes a prefix: "user" and "login failed" give "user: login failed".
        String text = (param != null ? param + ": " : "") + msg;
        // SEVERE maps to ERROR, WARNING to WARNING, and every other level to INFO.
        int severity = level.intValue() == Level.SEVERE_ID ? Severity.ERROR : level.intValue() == Level.WARNING_ID ? Severity.WARNING : Severity.INFO;
        if (t != null)
            mm_location.traceThrowableT(severity, text, t);
        else
            mm_location.logT(severity, text);
    }

    public void warning(String msg) { log(null, null, msg, Level.WARNING); }
    public void warning(Throwable t, String msg) { log(null, t, msg, Level.WARNING); }
    public void warning(Object param, String msg) { log(param, null, msg, Level.WARNING); }
    public void warning(Object param, Throwable t, String msg) { log(param, t, msg, Level.WARNING); }
    public void info(String msg) { log(null, null, msg, Level.INFO); }
    public void info(Throwable t, String msg) { log(null, t, msg, Level.INFO); }
    public void info(Object param, String msg) { log(param, null, msg, Level.INFO); }
    public void info(Object param, Throwable t, String msg) { log(param, t, msg, Level.INFO); }
    public void severe(String msg) { log(null, null, msg, Level.SEVERE); }
    public void severe(Throwable t, String msg) { log(null, t, msg, Level.SEVERE); }
    public void severe(Object param, String msg) { log(param, null, msg, Level.SEVERE); }
    public void severe(Object param, Throwable t, String msg) { log(param, t, msg, Level.SEVERE); }
}
