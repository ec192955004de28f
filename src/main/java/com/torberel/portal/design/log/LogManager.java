/*
 * Reads its settings once from a properties resource on the class path and hands out loggers by
 * id, creating each on first request from the configured logger class through its one-String
 * constructor and caching it in a static map. The static initializer sets the level, mode, log
 * directory, default logger name and implementation class, creates the default logger, and in
 * selected mode activates the listed ids. getLogger gives a shared do-nothing logger when logging
 * is disabled or, in selected mode, when the id is not selected. The instance methods for
 * activating, deactivating and listing loggers work on the same static map and set.
 */
package com.torberel.portal.design.log;

import com.torberel.portal.design.ILogEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public final class LogManager implements ILogManager {

    /**
     * Values of the loggerMode entry: 0 hands out only the null logger, 1 only loggers whose ids
     * are selected, 2 a logger for any id.
     */
    public static final short LOG_DISABLED = 0;
    public static final short LOG_SELECTED = 1;
    public static final short LOG_ALL = 2;
    /**
     * Resolved through this class's class loader, so the file is looked up on the class path.
     */
    private static final String CONFIG_FILE = "META-INF/services/loggerConfiguration.properties";
    private static final String NULL_LOGGER_ID = "NULL_LOGGER";
    
    /**
     * These three stay null when the mode is disabled; the first two are also null when their
     * entries are absent.
     */
    private static String DEFAULT_LOGGER_NAME;
    private static String LOG_DIR;
    private static String LOGGER_CLASS;

    /**
     * Maps logger ids to loggers; an entry can also hold the null logger for an id passed to
     * disableLogging.
     */
    private static Map loggers = new HashMap(16);
    private static final boolean DEBUG = false;

    private static LogManager instance = null;
    /**
     * Ids allowed in selected mode; the default logger name is added at the end of static
     * initialization.
     */
    private static final Set selectedLoggers = new HashSet(32);

    private static short logMode =  LOG_ALL;

    private static LogLevel logLevel = LogLevel.WARNING;

    private static final boolean FLUSH_ON_ERROR;
    private static final boolean PRINT_STACK_TRACES;

    /**
     * Assigned last in the static initializer and returned for every request that the mode or the
     * selection refuses.
     */
    private static ILogger nullLogger;

    private LogManager() {;}

    /**
     * A null id resolves to the configured default logger name.
     */
    public static ILogger getLogger() {
	    return getLogger(null);
    }
    
    public static ILogger getLogger(String logId) {

        // Checked before the id is resolved, so in disabled mode even the default logger request
        // gets the null logger.
        if (logMode  == LOG_DISABLED) return nullLogger;

        if (logId == null)  logId = DEFAULT_LOGGER_NAME;
        // The default name is added to selectedLoggers at startup, so a request without an id
        // passes here unless that name was deactivated later.
        if (logMode == LOG_SELECTED && !selectedLoggers.contains(logId)) return nullLogger;
        
                ILogger result = (ILogger)loggers.get(logId);
                if (result == null) {
                    ILogger logger = null;

                    // The configured class needs a public constructor that takes one String, the
                    // logger id.
                    Class[] classArray = {(new String()).getClass(), };
                    Object[] valueArray = {logId, };
        
                    try {
                        logger =( (ILogger)(Class.forName(LOGGER_CLASS).getConstructor(classArray).newInstance(valueArray))) ;
                    }catch(ClassNotFoundException ex) {
                        // Each reflection failure becomes an IllegalStateException that names the
                        // id and keeps only the cause's message.
                        throw new IllegalStateException("Unable to get Logger \""+logId+"\". "+ex.getMessage());
                    }catch(IllegalAccessException ex) {
                        throw new IllegalStateException("Unable to get Logger \""+logId+"\". "+ex.getMessage());
                    }catch(InstantiationException ex) {
                        throw new IllegalStateException("Unable to get Logger \""+logId+"\". "+ex.getMessage());
                    }catch(NoSuchMethodException ex) {
                        throw new IllegalStateException("Unable to get Logger \""+logId+"\". "+ex.getMessage());
                    }catch(InvocationTargetException ex) {
                        throw new IllegalStateException("Unable to get Logger \""+logId+"\". "+ex.getMessage());
                    }

                    if (logger != null) {
                        // The new logger is cached under the id it reports about itself.
                        loggers.put(logger.getId(), logger);
                    }
                    else
                        loggers.put(logId, nullLogger);

                    // Repeats the lookup, so the result is read back from the cache just filled.
                    result = getLogger(logId);
                }
                // A null value found in the map falls back to the null logger.
                if (result == null) result = nullLogger;
                return result;
    }

    public static void disableLogging(String loggerId){
        // From now on getLogger finds the null logger in the cache for this id and returns it,
        // until deactivateLogger removes the entry.
        loggers.put(loggerId, nullLogger);
    }  

    public static void flush() {
      Iterator log = loggers.values().iterator();
      while (log.hasNext()) {
        ((ILogger)log.next()).flush();
      }
      // After every cached logger is flushed, a note goes to the default logger, which is then
      // flushed again so the note is written too.
      LogManager.getLogger().info("All loggers has been flushed");
	  LogManager.getLogger().flush();
    }

    public static boolean isLoggingDisabled(){
        return (LogManager.logMode == LOG_DISABLED);
    }
  
    static LogLevel logLevel() {
        return logLevel;
    }


    public static LogLevel getLogLevel() {
        return logLevel();
    }

    public final void setLogLevel(LogLevel logLevel) {
    }


    /**
     * Trims the id and creates its logger only when the id is new to the selected set, so a
     * repeated activation does nothing; adding first lets the selected-mode check in getLogger
     * pass.
     */
    private final static void activateLoggerOnInitialization(String logId) {
        logId = logId.trim();
        if (selectedLoggers.add(logId)) {
            getLogger(logId);
        }
    }

    public static final boolean getFlushOnError() {
        return FLUSH_ON_ERROR;
    }

    public static final boolean getPrintStackTraces() {
        return PRINT_STACK_TRACES;
    }

    public final void activateLogger(String logId) {
        activateLoggerOnInitialization(logId);
    }

    public final void deactivateLogger(String logId) {
        logId = logId.trim();
        // An id that is not selected is left alone; otherwise its logger is flushed so buffered
        // lines get written, and then it leaves both the selected set and the cache.
        if (selectedLoggers.contains(logId)) {
            getLogger(logId).flush();
            selectedLoggers.remove(logId);
            loggers.remove(logId);
        }
    }

    private ILogger[] getActiveLoggers() {
        // Includes any null logger entries that disableLogging put into the map.
        return (ILogger[])loggers.values().toArray(new ILogger[0]);
    }

    public String[] getActiveLoggerIds(){

        Iterator loggerIterator =loggers.keySet().iterator();

        // The map has one value per key, so the array fits the keys exactly; it is filled in the
        // map's iteration order.
        String [] logIds = new String[loggers.values().size()];
        int i=0;
        while(loggerIterator.hasNext()){
            logIds[i++]=(String)loggerIterator.next();
        }
        return logIds;
    }

    public static LogManager getInstance() {
        // Created on the first call and reused afterwards.
        if(instance == null) instance = new LogManager();
        return instance;
    }

    public final Object clone() throws CloneNotSupportedException {
        // Cloning always throws, so getInstance remains the way to reach an instance.
        throw new CloneNotSupportedException();
    }


    /**
     * Walks the cached loggers from the end of the array: a UserSpecificLogger adds all of its own
     * entries, while any other logger adds one ERROR-ranked entry saying it cannot deliver
     * messages, so two console loggers yield two such entries.
     */
    public ILogEntry[] getLogEntries() {
        Collection logEntries = new ArrayList();
        final ILogger[] loggers = getActiveLoggers();
        for(int i=loggers.length; --i >= 0; ) {
            final ILogger logger = loggers[i];
            if (!(logger instanceof UserSpecificLogger)) {
                logEntries.add(
                    new ILogEntry() {
                        public int getLevel() {return LogLevel.ERROR.getLevel(); }

                        public String getLevelText() {return ": E :";}

                        public String getMessage() {
                            return "Logger does not support delivery of logMessages (Class was:"+logger.getClass().getName()+", LoggerId was: "+logger.getId()+").";
                        }

                        public Throwable getThr() {return null;}

                        public String toString() {
                            return (new StringBuffer(128)).append(this.getLevelText()).append(" ").append(this.getMessage()).toString();
                        }

                    }
                );
            }
            else
                logEntries.addAll(Arrays.asList(((UserSpecificLogger)logger).getLogEntries()));
        }
        return (ILogEntry[])logEntries.toArray(new ILogEntry[0]);
    }

    public final String[] getKnownLoggers(){

        // Returns the value of each field declared in ILoggers, in the order getDeclaredFields
        // gives them; a field whose value cannot be read becomes an empty string.
        Field[] loggers = ILoggers.class.getDeclaredFields();
        String[] result = new String[loggers.length];
        for (int i = 0; i < loggers.length; i++){
            try {
                result[i] = loggers[i].get(null).toString();
            }
            catch(Exception ex) {
                result[i] = new String();
            }
        }
        return result;
    }


    /**
     * FileLogger uses this directory when it builds its file paths.
     */
    static String getLogDir() {return LOG_DIR;}


    /**
     * Property keys; loggerMode takes 0, 1 or 2 and logLevel takes a numeric rank.
     */
    private interface IConfigFileEntries {
        final String FLUSH_ON_ERROR = "flushOnError";
        final String PRINT_STACK_TRACES = "printStackTraces";
        final String LOG_DIR = "logDir";
        final String LOG_LEVEL = "logLevel";
        final String DEFAULT_LOGGER_NAME = "defaultLoggerName";
        final String LOGGER_CLASS = "loggerImplementation";
        final String SELECTED_LOGGERS = "selectedLoggers";
        final String LOGGER_MODE = "loggerMode";
    }

    static {

        // A missing configuration file or a read error leaves every setting at its default: mode
        // LOG_ALL, level WARNING, the console logger, and flushOnError and printStackTraces true.
        Properties config = new Properties();
        try {
            InputStream is = LogManager.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
            if (is != null) config.load(new BufferedInputStream(is));

        } catch(IOException ex) { }

        try {
            // logLevel is a number matched against the ranks of the LogLevel constants, and the
            // first match is taken, so for ranks 2 and 4, which two constants share, the pick
            // depends on the order reflection lists them; a missing, non-numeric or unmatched
            // value keeps WARNING.
            int log =Integer.parseInt(config.getProperty(IConfigFileEntries.LOG_LEVEL));
            Field[] logLevels = LogLevel.class.getDeclaredFields();
            for(int i=0; i<logLevels.length; i++) {
                LogLevel ll = (LogLevel) logLevels[i].get(null);
                if (ll.getLevel() == log) {logLevel = ll; break;}
            }
        }
        catch (Exception ex) { }

        try {
            // A missing or non-numeric loggerMode keeps LOG_ALL; a number other than 0, 1 or 2 is
            // stored as it is and acts like LOG_ALL in getLogger.
            logMode = (Short.valueOf(config.getProperty(IConfigFileEntries.LOGGER_MODE))).shortValue();
        }
        catch (Exception ex) { }

        if (logMode != LOG_DISABLED) {
            LOG_DIR = config.getProperty(LogManager.IConfigFileEntries.LOG_DIR);
            DEFAULT_LOGGER_NAME = config.getProperty(LogManager.IConfigFileEntries.DEFAULT_LOGGER_NAME);
            // Without a loggerImplementation entry the console logger is used.
            LOGGER_CLASS = config.getProperty(LogManager.IConfigFileEntries.LOGGER_CLASS, ConsoleLogger.class.getName());
            Class[] classArray = {(new String()).getClass(), };
            Object[] valueArray = {DEFAULT_LOGGER_NAME, };

            try {
                // The default logger is built now, so an unusable logger class makes loading
                // LogManager fail instead of a later getLogger call.
                loggers.put(DEFAULT_LOGGER_NAME, Class.forName(LOGGER_CLASS).getConstructor(classArray).newInstance(valueArray));
            }
            catch(ClassNotFoundException ex) {
                throw new RuntimeException("Unable to instanciate default logger. LoggerClass not found ("+ex.getMessage()+").");
            }
            catch(IllegalAccessException ex) {
                throw new RuntimeException("IllegalAccessException caught during instantiation default logger ("+ex.getMessage()+").");
            }
            catch(InstantiationException ex) {
                throw new RuntimeException("InstantiationException caugth during instantiation of default logger ("+ex.getMessage()+").");
            }
            catch(NoSuchMethodException ex) {
                throw new RuntimeException("NoSuchMethodException caught during instantiation of default logger: "+ex.getMessage());
            }
            catch(InvocationTargetException ex) {
                throw new RuntimeException("InvocationTargetException caught during instantiation of default logger."+ex.getMessage());
            }            

            if (logMode == LOG_SELECTED) {
                // The entry is a comma-separated list whose items are trimmed, so "a, #b ,c"
                // activates a and c and skips "#b".
                StringTokenizer st = new StringTokenizer(config.getProperty(IConfigFileEntries.SELECTED_LOGGERS, new String()),",");
                while(st.hasMoreTokens()) {
                    String logId = st.nextElement().toString().trim();
                    // entries starting with '#' are commented out in the configuration
                    if (logId.startsWith("#")) continue;
                        activateLoggerOnInitialization(logId);
                 }
              }
              else if (logMode == LOG_ALL) {;}
        }
        else {
            LOG_DIR = null;
            DEFAULT_LOGGER_NAME = null;
            LOGGER_CLASS = null;
        }

        // Both flags default to true; any value other than "true", ignoring case, turns them off.
        FLUSH_ON_ERROR = Boolean.valueOf(config.getProperty(LogManager.IConfigFileEntries.FLUSH_ON_ERROR, Boolean.TRUE.toString()));
        PRINT_STACK_TRACES = Boolean.valueOf(config.getProperty(LogManager.IConfigFileEntries.PRINT_STACK_TRACES, Boolean.TRUE.toString()));
        // Added after the listed ids, so a getLogger call without an id still works in selected
        // mode.
        selectedLoggers.add(DEFAULT_LOGGER_NAME);

        // Its id is NULL_LOGGER, doLog answers false, and every other call does nothing, so
        // callers may use it like a real logger.
        nullLogger = new ILogger() {

            public String getId() {return NULL_LOGGER_ID;}

            public boolean doLog(LogLevel logLevel) { return false; }

            public void flush() {;}

            public void debug(StringBuffer message) {;}

            public void debug(StringBuffer message, Throwable thr) {;}

            public void debug(String message) {;}

            public void debug(String message, Throwable thr) {;}

            public void info(StringBuffer message) {;}

            public void info(StringBuffer message, Throwable thr) {;}

            public void info(String message) {;}

            public void info(String message, Throwable thr) {;}

            public void importantInfo(StringBuffer message) {;}

            public void importantInfo(StringBuffer message, Throwable thr) {;}

            public void importantInfo(String message) {;}

            public void importantInfo(String message, Throwable thr) {;}

            public void warning(StringBuffer message) {;}

            public void warning(StringBuffer message, Throwable thr) {;}

            public void warning(String message) {;}

            public void warning(String message, Throwable thr) {;}

            public void error(StringBuffer message) {;}

            public void error(StringBuffer message, Throwable thr) {;}

            public void error(String message) {;}

            public void error(String message, Throwable thr) {;}

            public void fatalError(StringBuffer message) {;}

            public void fatalError(StringBuffer message, Throwable thr) {;}

            public void fatalError(String message) {;}

            public void fatalError(String message, Throwable thr) {;}

            public void message(LogLevel logLevel, String message, Throwable thr) {;}

        };

    }
}
