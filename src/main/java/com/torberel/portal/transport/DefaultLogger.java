/*
 * Writes log lines to System.err, filtered by a numeric threshold that is read once from a system
 * property when the logger is built. Each public logging call maps to a level constant and goes
 * through one of three log overloads. A call is printed only when its level is at or below
 * currentLevel. The line text is built in getCompleteMsg, which formats a timestamp, adds the
 * current thread, and assembles the string in msgBuffer, a buffer inherited from Logger and shared
 * by all calls on this instance.
 */
package com.torberel.portal.transport;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultLogger extends Logger implements ILogger {
    public static final String LOGLEVEL_PROPERTY = "com.torberel.portal.transport.DefaultLogger.Level"; 
    
    /**
     * A higher value admits more output: a message of level L prints when L <= currentLevel, so
     * OFF (0) prints nothing and ALL (5) prints every level.
     */
    public static final int LEVEL_OFF       = 0;
    public static final int LEVEL_SEVERE    = 1;
    public static final int LEVEL_WARNING   = 2;
    public static final int LEVEL_INFO      = 3;
    public static final int LEVEL_FINE      = 4;
    public static final int LEVEL_ALL       = 5;

    public static final String LEVEL_NAME_OFF       = "OFF";
    public static final String LEVEL_NAME_SEVERE    = "SEVERE";
    public static final String LEVEL_NAME_WARNING   = "WARNING";
    public static final String LEVEL_NAME_INFO      = "INFO";
    public static final String LEVEL_NAME_FINE      = "FINE";
    public static final String LEVEL_NAME_DEBUG     = "DEBUG"; // DEBUG = FINE
    public static final String LEVEL_NAME_ALL       = "ALL";

    // date format {@link SimpleDateFormat}
    protected static final DateFormat DEFAULT_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    /**
     * Only the constructor sets this, so the is* answers stay fixed for the life of the logger.
     */
    protected int currentLevel;
    
    public DefaultLogger()
    {
        // The property is read once here, so changing it later affects only loggers created
        // afterwards. Names match case-insensitively, so "warning" selects LEVEL_WARNING.
        String level = System.getProperty( LOGLEVEL_PROPERTY);
        
        if( level != null)
        {
            // A value that matches none of the names assigns nothing, which leaves the field at
            // its Java default 0, LEVEL_OFF.
            if( level.equalsIgnoreCase(LEVEL_NAME_OFF))
            {
                currentLevel = LEVEL_OFF;
            }
            else
            if( level.equalsIgnoreCase(LEVEL_NAME_SEVERE))
            {
                currentLevel = LEVEL_SEVERE;
            }
            else
            if( level.equalsIgnoreCase(LEVEL_NAME_WARNING))
            {
                currentLevel = LEVEL_WARNING;
            }
            else
            if( level.equalsIgnoreCase(LEVEL_NAME_INFO))
            {
                currentLevel = LEVEL_INFO;
            }
            else
            if( level.equalsIgnoreCase(LEVEL_NAME_FINE) || level.equalsIgnoreCase(LEVEL_NAME_DEBUG))
            {
                currentLevel = LEVEL_FINE;
            }
            else
            if( level.equalsIgnoreCase(LEVEL_NAME_ALL))
            {
                currentLevel = LEVEL_ALL;
            }
        }
        else
        {
            // Without the property the threshold is SEVERE, so only severe messages print.
            currentLevel = LEVEL_SEVERE;
        }
    }
    
    /*---------------------------------*
     * interface ILogger
     *---------------------------------*/

    /*
     * @see ILogger#isInfo()
     */
    public boolean isInfo()
    {
        // Each is* method mirrors the filter in log. For example, with currentLevel INFO (3),
        // isInfo, isWarning and isSevere are true and isDebug is false.
        return currentLevel >= LEVEL_INFO;
    }
    /*
     * @see ILogger#isDebug()
     */
    public boolean isDebug()
    {
        return currentLevel >= LEVEL_FINE;
    }
    /*
     * @see ILogger#isWarning()
     */
    public boolean isWarning()
    {
        return currentLevel >= LEVEL_WARNING;
    }
    /*
     * @see ILogger#isSevere()
     */
    public boolean isSevere()
    {
        return currentLevel >= LEVEL_SEVERE;
    }
    /*
     * @see ILogger#info(java.lang.String)
     */
    public void info( String anInfoMsg)
    { 
        log(LEVEL_INFO, anInfoMsg);
    }
    /*
     * @see ILogger#warning(java.lang.String)
     */
    public void warning(String aWarningMsg)
    {
        log(LEVEL_WARNING, aWarningMsg);
    }
    /*
     * @see ILogger#warning(java.lang.String, java.lang.Throwable)
     */
    public void warning(String aWarningMsg, Throwable aThrownThrowable)
    {
        log(LEVEL_WARNING, aWarningMsg, aThrownThrowable);
    }
    /*
     * @see ILogger#severe(java.lang.String)
     */
    public void severe(String aSevereMsg)
    {
        log(LEVEL_SEVERE, aSevereMsg);
    }
    /*
     * @see ILogger#severe(java.lang.String, java.lang.Throwable)
     */
    public void severe(String aSevereMsg, Throwable aThrownThrowable)
    {
        log(LEVEL_SEVERE, aSevereMsg, aThrownThrowable);
    }
    /*
     * @see ILogger#debug(java.lang.String, java.lang.Throwable)
     */
    public void debug(String aDebugMsg, Throwable aThrownThrowable)
    {
        log(LEVEL_FINE, aDebugMsg, aThrownThrowable);
    }
    /*
     * @see ILogger#fine(java.lang.String)
     */
    public void fine( String aFineMsg)
    { 
        log(LEVEL_FINE, aFineMsg);
    }
    /*
     * @see ILogger#throwing(java.lang.String, java.lang.Throwable)
     */
    public void throwing( String aMethodName, Throwable aThrownThrowable)
    {
        // The method name becomes the message line, and the throwable's stack trace follows it.
        log(LEVEL_FINE, aMethodName, aThrownThrowable);
    }
    /*
     * @see ILogger#entering(java.lang.String)
     */
    public void entering( String aMethodName)
    {
        // The literal fills the method-name slot and the method name fills the message slot, so
        // entering("load") yields a line ending in ":Entering method:load".
        log( LEVEL_FINE, "Entering method", aMethodName);
    }
    
    /*
     * @see ILogger#exiting(java.lang.String)
     */
    public void exiting( String aMethodName)
    {
        log( LEVEL_FINE, "Exiting method", aMethodName);
    }

    /*---------------------------------*
     * helper methods
     *---------------------------------*/
    /*
     * @see Logger#getCompleteMsg(java.lang.String)
     */
    protected String getCompleteMsg( String aMsg)
    {
        String dateTime;
        // SimpleDateFormat holds mutable state and is not safe for concurrent use, so each format
        // call holds the shared instance's lock.
        synchronized( DEFAULT_DATEFORMAT)
        {
            dateTime = DEFAULT_DATEFORMAT.format( new Date());
        }
        String threadBaseName = Thread.currentThread().toString();
        String msg = null;
    
        // The lock keeps one thread's append, copy and truncate from interleaving with another
        // thread's work on the shared buffer.
        synchronized(msgBuffer)
        {
            // Appends " <timestamp>  <thread>:<message>" after the buffer's first classNameLength
            // characters.
            msgBuffer.append(" ").append(dateTime).append("  ").append(threadBaseName).append(":").append( aMsg);
            msg = msgBuffer.toString();
            // Truncating to classNameLength rather than to zero keeps the buffer's leading
            // characters as the prefix of the next message. The copy is taken first, so the
            // returned string is unaffected.
            msgBuffer.setLength( classNameLength);  // reset buffer

            return msg;
        }
    }

    /*
     * @see Logger#getCompleteMsg(java.lang.String, java.lang.String)
     */
    protected String getCompleteMsg( String aMethodName, String aMsg)
    {
        String dateTime;
        synchronized( DEFAULT_DATEFORMAT)
        {
            dateTime = DEFAULT_DATEFORMAT.format( new Date());
        }
        String threadBaseName = Thread.currentThread().toString();
        String msg = null;
        
        synchronized(msgBuffer)
        {
            msgBuffer.append(" ").append(dateTime).append("  ").append(threadBaseName).append(":").append(aMethodName).append(":").append( aMsg);
            msg = msgBuffer.toString();
            msgBuffer.setLength( classNameLength);  // reset buffer
            return msg;
        }
    }

    public void log( int aLevel, String aMsg)
    {
        // A filtered-out level skips building the string, so a disabled level costs only this
        // comparison.
        if( aLevel <= currentLevel)
        System.err.println( getCompleteMsg( aMsg));
    }

    public void log( int aLevel, String aMsg, Throwable aThrownThrowable)
    {
        if( aLevel <= currentLevel)
        {
            String completeMsg = getCompleteMsg( aMsg);
            PrintStream out = System.err;
        
            // Holding the stream's lock across both calls keeps the message and its stack trace
            // together relative to other writers that lock System.err.
            synchronized( out)
            {
                out.println( completeMsg);
                // aThrownThrowable must be non-null, because printStackTrace is called on it
                // directly.
                aThrownThrowable.printStackTrace( out);
            }
        }
    }

    public void log( int aLevel, String aMethodName,String aMsg)
    {
        if( aLevel <= currentLevel)
        System.err.println( getCompleteMsg( aMethodName, aMsg));
    }

}
