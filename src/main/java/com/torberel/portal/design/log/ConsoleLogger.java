/*
 * Writes each accepted log message as one line on standard output, and prints the stack trace of a
 * passed throwable when LogManager's print-stack-traces setting is on.
 */
package com.torberel.portal.design.log;

import java.io.PrintStream;

public class ConsoleLogger extends Logger {
    PrintStream out= System.out;
    
    private static final String COLON = ":";
    private static final String BLANK = " ";
    private static final String OPENING_BRACKETS = "(";
    private static final String CLOSING_BRACKETS = ")";
    private static final String LABEL = "[Design.Service]";
    private static final String THREAD = "Thread";
    
    public ConsoleLogger( String id) {
        super(id);
    }
    
    /**
     * Each line is printed as soon as it is built, so nothing is held back for a flush.
     */
    public void flush() {
    }
    
    public void message(LogLevel level, String msg, Throwable thr) {
        
        // A message whose level the inherited check rejects is dropped before any formatting.
        if (!super.message(level)) return;
        
        
        // With level WARNING, message "disk full", id "x" and thread "main", the line reads
        // "[Design.Service] 123 : W : disk full (x) (Thread: main)", where 123 is the current time
        // in milliseconds; the level prints its text "W ", whose trailing blank comes before the
        // colon.
        out.println( (new StringBuffer(128))
        .append(LABEL)
        .append(BLANK)
        .append(System.currentTimeMillis())
        .append(BLANK)
        .append(COLON)
        .append(BLANK)
        .append(level)
        .append(COLON)
        .append(BLANK)
        .append(msg)
        .append(BLANK)
        .append(OPENING_BRACKETS)
        .append(super.getId())
        .append(CLOSING_BRACKETS)
        .append(BLANK)
        .append(OPENING_BRACKETS)
        .append(THREAD)
        .append(COLON)
        .append(BLANK)
        .append(Thread.currentThread().getName())
        .append(CLOSING_BRACKETS)
        .toString()
        
        );
        
        if (thr != null && LogManager.getPrintStackTraces()) {
            thr.printStackTrace(out);
        }
        
    }
    
}
