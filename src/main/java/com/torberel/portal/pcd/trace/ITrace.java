/*
 * Declares the PCD's tracing contract. Callers fetch an ILocation by ID, optionally with a
 * starting output level, and write messages at a severity from 1 (Severe) to 4 (Debug). The
 * message and logMessage overloads take the text as one object or as two to eight separate parts.
 * logMessage also carries a message ID, and severe, warning and info are fixed-severity shortcuts.
 */
package com.torberel.portal.pcd.trace;

/**
 * Tracing facility of the PCD: hands out locations and writes messages whose severity is active
 * at a location (1 Severe, 2 Warning, 3 Info, 4 Debug).
 */
public interface ITrace {

    public ILocation getLocation(String locId);
    /**
     * The second form sets the location's output level as it is handed out; the first leaves the
     * level to the implementation.
     */
    public ILocation getLocation(String locId, int initialOutputLevel);

    /**
     * Callers can test this before building message parts, so no work is done for a severity the
     * location would not write.
     */
    public boolean levelIsActive(int severity, ILocation loc);

    public void message(int severity, ILocation loc, Object message);
    public void message(int severity, ILocation loc, Object message, Throwable e);
    /**
     * From here on the overloads differ only in the number of parts, so a call passes its pieces
     * unjoined rather than building one string itself.
     */
    public void message(int severity, ILocation loc, Object part1, Object part2);
    public void message(int severity, ILocation loc, Object part1, Object part2, Object part3);
    public void message(int severity, ILocation loc, Object part1, Object part2, Object part3, Object part4);
    public void message(int severity, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5);
    public void message(int severity, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6);
    public void message(int severity, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7);
    public void message(int severity, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8);

    /**
     * Same severity, location and parts as message, plus a message ID that names the log entry.
     */
    public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object message);
    public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2);
    public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3);
    public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3, Object part4);
    public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5);
    public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6);
    public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7);
    public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8);

    /**
     * Shorthands that fix the severity to 1, 2 or 3; only severe has a form that takes a
     * Throwable.
     */
    public void severe(ILocation loc, Object message);
    public void severe(ILocation loc, Object message, Throwable e);
    public void warning(ILocation loc, Object message);
    public void info(ILocation loc, Object message);
}
