package com.torberel.portal.security.usermanagement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * <p>The Logger class is used for logging purposes. There are two
 * logging streams, one for output and one for errors. They can be replaced
 * using {@link #setOutputPrintStream setOutputPrintStream} and
 * {@link #setErrorPrintStream setErrorPrintStream}. If an external logger is
 * set via {@link #setLogger setLogger}, messages are passed on to it.
 * </p>
 * The threshold of a logger is read from the properties using the name of the
 * logging class as key, falling back to the key default_message_level.
 */
public class Logger {

    private static final String SLASH = System.getProperty("file.separator");
    /**
     * Use this message to indicate ERRORs.
     */
    public static final int MSG_ERR = 0;
    /**
     * Use this value to indicate WARNINGs.
     */
    public static final int MSG_WARN = 1;
    /**
     * Use this value to indicate INFOS.
     */
    public static final int MSG_INFO = 2;
    /**
     * Use this value to indicate DEBUG messages.
     */
    public static final int MSG_DEBUG = 3;

    /**
     * The Output Level of this Logger. MSG_WARN is the default
     */
    protected int msgOutputLevel = MSG_WARN;
    /**
     * The name of the classfile which has a logger initialized.
     */
    protected String msgMyClass = "";

    /**
     * Standard PrintStream to send output to
     */
    private PrintStream out;
    /**
     * Standard PrintStream to send Errors to
     */
    private PrintStream err;

    private long startTime;

    private static ILoggerBridgeUMPortal extLogger = null;

    private long lastCheck = 0;

    // holds cached values from portal logger
    private boolean isExternalInfo = false;
    private boolean isExternalDebug = false;
    // refresh each 10 seconds
    private static long REFRESH = 10*(1000);

    /** Creates an instance of Logger for the specified class
     * @param level  threshold level used if none is configured.
     * @param myClassName name of the logging class
     */
    public Logger(int level, String myClassName) {
        msgMyClass = myClassName;
        // extLogger is static and checked here only once. If setLogger runs after construction,
        // log calls go to it, but the files opened below stay open.
        if (extLogger != null) {
            //There is a logger provided by portal.
            //Print to standard out and error.
            out = System.out;
            err = System.err;
        } else {
            out = initLogFile("logfile", "");
            err = initLogFile("error_logfile", "_err");
        }

        // Precedence: the property keyed by the class name, then default_message_level, then the
        // level argument. A configured value outside 0..3, one that fails to parse, or a failed
        // properties load keeps MSG_WARN.
        try {
            String msgLevel = Parameters.getProperties().getProperty(myClassName);
            if (msgLevel != null) {
                int l = Integer.parseInt(msgLevel);
                if ((l >= MSG_ERR) && (l <= MSG_DEBUG)) {
                    msgOutputLevel = l;
                }
            } else {
                String default_message_level = Parameters.getProperties().getProperty("default_message_level");
                if (default_message_level != null) {
                    int level_int = Integer.parseInt(default_message_level);
                    if (level_int >= MSG_ERR && level_int <= MSG_DEBUG) {
                        msgOutputLevel = level_int;
                    }
                } else {
                    msgOutputLevel = level;
                }
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
            System.err.println(e);
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println(e);
        }
    }

    private PrintStream initLogFile(String logfileName, String suffix) {
        PrintStream pStream = null;
        String logfile = null;
        String qualifiedName = null;

        try {
            logfile = Parameters.getProperties().getProperty(logfileName);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("initLogFile: " + logfileName + " " + e);
            // This fallback is overwritten below unless opening the file also fails.
            pStream = System.out;
        }

        if (logfile == null || "".equals(logfile.trim())) {
            // The fallback name is today's short date in the default locale, plus the suffix, plus
            // ".txt". For the error log this is the date followed by "_err.txt".
            logfile = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + suffix + ".txt";
        }

        try {
            qualifiedName = getFilePath(logfile);
            // The file is opened in append mode. If it cannot be opened, System.out is used, also
            // for the error stream.
            pStream = new PrintStream(new FileOutputStream(qualifiedName, true));
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("initLogFile: " + qualifiedName + " " + e);
            pStream = System.out;
        }

        return pStream;
    }

    /**
     * Set the Threshold To specified level
     * @param level The level to be set.
     */
    public void setMessageOutputLevel(int level) {
        // No range check is done here, unlike in the constructor.
        msgOutputLevel = level;
    }

    /**
     * Sets a PrintStream for Standard Logging.
     * @param output The printstream to which standard output will be sent.
     */
    public void setOutputPrintStream(PrintStream output) {
        out = output;
    }

    /**
     * Sets a PrintStream for Error Logging.
     * @param err The printstream to send Errors to.
     */
    public void setErrorPrintStream(PrintStream err) {
        this.err = err;
    }

    /**
     * Log a message at the current output level if that is at least INFO (convenience method)
     * @param msg  message to print
     */
    public void log(String msg) {
        // The message is logged at the threshold level itself, so once the threshold is INFO or
        // higher it always passes the level check.
        if (msgOutputLevel >= MSG_INFO)
            log(msg, msgOutputLevel);
    }

    public static void setLogger(ILoggerBridgeUMPortal logger) {
        extLogger = logger;
    }

    /**
     * Log a message
     * @param msg  message to print
     * @param msgLevel level of this message
     * @param msgMethod of this message
     */
    public void log(String msg, int msgLevel, String msgMethod) {
        if (extLogger != null) {
            // there is a logger from the portal
            extLogger.log(msg, msgLevel, msgMethod);
            return;
        }

        // Levels outside 0..3 are labelled VERBOSE. A negative level always passes this check.
        if (msgOutputLevel >= msgLevel) {
            // Only MSG_ERR goes to the error stream; every other level, including unknown ones,
            // goes to out.
            PrintStream logTo = (msgLevel == MSG_ERR) ? err : out;
            StringBuffer b = new StringBuffer();
            Date currentDate = new Date(System.currentTimeMillis());

            b.append(DateFormat.getDateInstance(DateFormat.SHORT).format(currentDate) + ' ');
            b.append(DateFormat.getTimeInstance().format(currentDate) + ' ');
            switch (msgLevel) {
                case MSG_ERR:
                    b.append("ERROR \t");
                    break;
                case MSG_WARN:
                    b.append("WARNING \t");
                    break;
                case MSG_INFO:
                    b.append("INFO \t");
                    break;
                case MSG_DEBUG:
                    b.append("DEBUG \t");
                    break;
                default:
                    b.append("VERBOSE \t");
            }
            if (msg != null)
                b.append(msg);
            else
                b.append("\"\"");

            b.append(" CLASS: " + msgMyClass + "\t");
            b.append(" METHOD: " + msgMethod + "\t");

            b.append("(" + Thread.currentThread().toString() + ") " + "\t");

            // Locking the stream keeps concurrent lines from interleaving, also between loggers
            // that share System.out or System.err.
            synchronized (logTo) {
                logTo.println(b.toString());
                logTo.flush();
            }
        }
    }

    /**
     * Log a message at the given level without a method name.
     * @param msg the message to print
     * @param msgLevel level of this message
     */
    public void log(String msg, int msgLevel) {
        log(msg, msgLevel, " n.a. ");
    }

    /**
     * Starts the timer
     */
    public void serviceStarted() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Prints the time elapsed since serviceStarted to the output stream
     */
    public void serviceFinished() {
        // If serviceStarted was never called, startTime is 0 and the time since the epoch is
        // printed. Example: 125000 ms gives "Total time: 2 minute 5 second".
        long milliDiffs = System.currentTimeMillis() - startTime;

        long seconds = (milliDiffs / 1000);
        long minutes = (seconds / 60);

        if (minutes > 0) {
            out.println("Total time: " + Long.toString(minutes) + " minute " + Long.toString(seconds % 60) + " second");
        } else {
            out.println("Total time: " + Long.toString(seconds) + " second");
        }
        out.flush();

    }

    /**
     * Absolute names are returned unchanged. Relative ones are looked up via
     * Parameters.getCompletePath, else placed in the resource path, else left relative to the
     * working directory.
     */
    private String getFilePath(String fileName) {
        String qualifiedName = fileName;
        File myFile = new File(fileName);
        if (!myFile.isAbsolute()) {
            // look the file up in the class path, then in the resource path
            qualifiedName = Parameters.getCompletePath(fileName);
            if (qualifiedName == null) {
                if ((qualifiedName = Parameters.getResourcePath()) != null) {
                    qualifiedName = qualifiedName + SLASH + fileName;
                } else {
                    qualifiedName = fileName;
                }
            }
        }
        return qualifiedName;
    }

    public boolean isDebug() {
        if (extLogger != null) {
            // refresh the cached values only at intervals
            long now = System.currentTimeMillis();
            // lastCheck is shared with isInfo, so a refresh by either method restarts the 10 s
            // window for both and refreshes both cached values.
            if (now - lastCheck > REFRESH) {
                isExternalDebug = extLogger.isDebug();
                isExternalInfo = extLogger.isInfo();
                lastCheck = now;
            }
            return isExternalDebug;
        }
        if (msgOutputLevel >= MSG_DEBUG) {
            return true;
        }
        return false;
    }

    public boolean isError() {
        if (extLogger != null) {
            return extLogger.isError();
        }
        // MSG_ERR is 0, so this is false only after setMessageOutputLevel sets a negative level.
        if (msgOutputLevel >= MSG_ERR) {
            return true;
        }
        return false;
    }

    public boolean isWarning() {
        if (extLogger != null) {
            return extLogger.isWarning();
        }
        if (msgOutputLevel >= MSG_WARN) {
            return true;
        }
        return false;
    }

    public boolean isInfo() {
        if (extLogger != null) {
            // refresh the cached values only at intervals
            long now = System.currentTimeMillis();
            if (now - lastCheck > REFRESH) {
                isExternalInfo = extLogger.isInfo();
                isExternalDebug = extLogger.isDebug();
                lastCheck = now;
            }
            return isExternalInfo;
        }
        if (msgOutputLevel >= MSG_INFO) {
            return true;
        }
        return false;
    }

}
