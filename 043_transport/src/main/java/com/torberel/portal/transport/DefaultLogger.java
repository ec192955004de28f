package com.torberel.portal.transport;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * default logger / log utility implementation.
 * This implementation lets you choose one of several supported loglevels by
 * setting the system property <tt>com.torberel.portal.transport.DefaultLogger.Level</tt> 
 * to one of the following values in in order to activate logging of messages of different severity.
 * The default is <tt>SEVERE</tt>.
 * <p/>
 * The supported loglevels are: (in severity order)
 * <ul>
 * <li><tt>OFF</tt> -   no logging
 * <li><tt>SEVERE</tt> - logs only severe errors
 * <li><tt>WARNING</tt> - log severe errors + warnings
 * <li><tt>INFO</tt> - log severe errors + warnings + informational messages
 * <li><tt>FINE|DEBUG</tt> - log all messages
 * <li><tt>ALL</tt> - log all severe errors + warnings + informational messages 
 *                    + all detailed debug messages
 * </ul>
 *
 */
public class DefaultLogger 
	extends Logger
	implements ILogger {

	/**
     * the loglevel property.
     */
    public static final String LOGLEVEL_PROPERTY = "com.torberel.portal.transport.DefaultLogger.Level";

	/**
	 * Level values are ordered by verbosity; log() writes a message when its level is at most
	 * currentLevel, so a level of 0 writes nothing.
	 */
	public static final int LEVEL_OFF          = 0;
	public static final int LEVEL_SEVERE       = 1;
	public static final int LEVEL_WARNING      = 2;
	public static final int LEVEL_INFO         = 3;
	public static final int LEVEL_FINE         = 4;
	public static final int LEVEL_ALL          = 5;
    public static final String LEVEL_NAME_OFF         = "OFF";
    public static final String LEVEL_NAME_SEVERE      = "SEVERE";
    public static final String LEVEL_NAME_WARNING     = "WARNING";
    public static final String LEVEL_NAME_INFO        = "INFO";
    public static final String LEVEL_NAME_FINE        = "FINE";
    public static final String LEVEL_NAME_DEBUG       = "DEBUG";
    public static final String LEVEL_NAME_ALL         = "ALL";
    
    protected static final DateFormat DEFAULT_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    /**
     * Set once in the constructor. An unrecognised property value matches no branch and leaves the
     * field at 0, which is the same as OFF.
     */
    protected int currentLevel;
    
    	/**
	 * constructor; reads the loglevel from the system property.
	 */
	public DefaultLogger() {
        String levelName = System.getProperty(LOGLEVEL_PROPERTY);
        if(levelName != null) {
            // Matching ignores case, so "debug" and "Fine" both select LEVEL_FINE.
            if(levelName.equalsIgnoreCase(LEVEL_NAME_OFF)) {
                currentLevel = LEVEL_OFF;
            }
            else if(levelName.equalsIgnoreCase(LEVEL_NAME_SEVERE)) {
                currentLevel = LEVEL_SEVERE;
            }
            else if(levelName.equalsIgnoreCase(LEVEL_NAME_WARNING)) {
                currentLevel = LEVEL_WARNING;
            }
            else if(levelName.equalsIgnoreCase(LEVEL_NAME_INFO)) {
                currentLevel = LEVEL_INFO;
            }
            else if(levelName.equalsIgnoreCase(LEVEL_NAME_FINE) || levelName.equalsIgnoreCase(LEVEL_NAME_DEBUG) ) {
                currentLevel = LEVEL_FINE;
            }
            else if(levelName.equalsIgnoreCase(LEVEL_NAME_ALL)) {
                currentLevel = LEVEL_ALL;
            }
        }
        else {
            // The property is absent, so only severe messages are written.
            currentLevel = LEVEL_SEVERE; 
        }
    }

	public boolean isInfo() {
		return (currentLevel >= LEVEL_INFO);
	}

	/**
	 * This returns true for both FINE and ALL, because ALL is the higher value.
	 */
	public boolean isDebug() {
		return (currentLevel >= LEVEL_FINE);
	}

	public boolean isWarning() {
		return (currentLevel >= LEVEL_WARNING);
	}

	public boolean isSevere() {
		return (currentLevel >= LEVEL_SEVERE);
	}

	public void info(String aMsg) {
		log(LEVEL_INFO,	aMsg);
	}

	public void warning(String aMsg) {
        log(LEVEL_WARNING, aMsg);
	}

	public void warning(String aMsg, Throwable aThrowable) {
		log(LEVEL_WARNING, aMsg, aThrowable);
	}

	public void severe(String aMsg) {
        log(LEVEL_SEVERE, aMsg);
	}

	public void severe(String aMsg, Throwable aThrowable) {
        log(LEVEL_SEVERE, aMsg, aThrowable);
	}

	public void debug(String aMsg, Throwable aThrowable) {
		log(LEVEL_FINE , aMsg, aThrowable);
	}

	public void fine(String aMsg) {
        log(LEVEL_FINE, aMsg);
	}

	public void throwing(String aMsg, Throwable aThrowable) {
        log(LEVEL_FINE, aMsg, aThrowable);
	}

	/**
	 * This calls the three-argument log() with "Entering method" as the method-name part and the
	 * method name as the message.
	 */
	public void entering(String aMethodName) {
        log(LEVEL_FINE,  "Entering method", aMethodName);
	}
    
	public void exiting(String aMethodName) {
        log(LEVEL_FINE,  "Exiting method", aMethodName);
	}

	protected String getCompleteMsg(String aMsg) {
		// The timestamp and thread name are computed outside the lock so that the locked section
		// stays short. The shared DateFormat has a lock of its own.
		String timeStamp;
		synchronized(DEFAULT_DATEFORMAT) {
			timeStamp = DEFAULT_DATEFORMAT.format(new Date());
		}
		String threadId  = Thread.currentThread().toString();
		String completeMsg;
		synchronized(msgBuffer) {
			// The text is appended after the class-name prefix, for example " [x.Y]  2024-01-01
			// 10:00:00.000  Thread[main,5,main]:msg".
			msgBuffer.append(" ")
			    .append(timeStamp)
			    .append("  ")
			    .append(threadId)
			    .append(":")
				.append(aMsg);
			completeMsg = msgBuffer.toString();
			// Truncating the buffer back to the prefix length keeps the class-name prefix and
			// drops this message, ready for the next call.
			msgBuffer.setLength(classNameLength);
		}
		return completeMsg;
	}


	protected String getCompleteMsg(String aMethodName, String aMsg) {
		String timeStamp;
		synchronized(DEFAULT_DATEFORMAT) {
			timeStamp = DEFAULT_DATEFORMAT.format(new Date());
		}
        String threadId  = Thread.currentThread().toString();
		String completeMsg;
		synchronized(msgBuffer) {
			msgBuffer.append(" ")
                .append(timeStamp)
                .append("  ")
                .append(threadId)
                .append(":")
                .append(aMethodName)
                .append(":")
				.append(aMsg);
			completeMsg = msgBuffer.toString();
			msgBuffer.setLength(classNameLength);
		}
		return completeMsg;
	}


	public void log(int aLevel, String aMsg) {
        if(aLevel <= currentLevel) {
            System.err.println(getCompleteMsg(aMsg));
        }
	}

    /**
     * aThrowable must not be null. The lock on System.err keeps the message line and its stack
     * trace together, as long as other writers also lock on System.err.
     */
    public void log(int aLevel, String aMsg, Throwable aThrowable) {
        if(aLevel <= currentLevel) {
            String completeMsg = getCompleteMsg(aMsg);
            PrintStream out = System.err;
            synchronized(out) {
                out.println(completeMsg);
                aThrowable.printStackTrace(out);
            }
        }
	}

	public void log(int aLevel, String aMethodName, String aMsg) {
        if(aLevel <= currentLevel) {
            System.err.println(getCompleteMsg(aMethodName, aMsg));
        }
	}



}
