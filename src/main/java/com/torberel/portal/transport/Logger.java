package com.torberel.portal.transport;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * <p>
 * Abstract base class for loggers.
 * </p>
 */
public abstract class Logger implements ILogger {
    protected static final int MSG_BUFSIZE = 200;
    protected static final String DEFAULT_LOGGER_NAME = "__DEFAULT__";
    /**
     * One logger per class name, plus one under the default key, kept for the life of the class.
     */
    protected static Hashtable loggerInstances = new Hashtable();
    protected StringBuffer msgBuffer;
    protected int classNameLength = 0;
    private static Class implClass;

    /**
     * Static initializer. Notes a class which is later on used instead of the
     * <code>DefaultLogger</code>.
     * @param aImplementationClass The logger implementation class to use instead of the default logger.
     */
    public static synchronized void init(Class aImplementationClass) {
        // Only loggers created after this call use the new class; loggers already cached keep
        // their type.
        implClass = aImplementationClass;
    }

    /**
     * Static initializer. 'Collector' for the different loggers a system might have.
     * Useful if there is just one logger for the whole application.
     * <p>Example:</p>
     * <pre>
     * private static ILogger logger = Logger.getLogger();
     *
     * . . . . . . .
     * if (logger.isDebug()) {
     *	logger.debug("epaPushAllContent() Invoking tray publishing.");
     * }
     *	
     *</pre>
     * @returns Singleton default logger.
     */
    public static synchronized ILogger getLogger() {
        Logger logger = (Logger) loggerInstances.get(DEFAULT_LOGGER_NAME);
        
        if (logger == null) {
            logger = getNewLoggerInstance();
            
            loggerInstances.put(DEFAULT_LOGGER_NAME, logger);
        }
        
        return logger;
    }
    
    /**
     * Static initializer. 'Collector' for the different loggers a system might have.
     * Useful if each class has a static logger.
     * <p>Example:</p>
     * <pre>
     * private static ILogger logger = Logger.getLogger(TransportConfiguration.class.getName());
     *
     * . . . . . . .
     * if (logger.isDebug()) {
     *	logger.debug("epaPushAllContent() Invoking tray publishing.");
     * }
     *		
     *</pre>
     * @param aClassName A class name that is used to identify the logging requests issuing Object.
     * @returns Singleton logger for the given class name.
     */
    public static synchronized ILogger getLogger(String aClassName) {
        Logger logger = (Logger)loggerInstances.get(aClassName);
        
        if (logger == null) {
            logger = getNewLoggerInstance();
            logger.setClassName(aClassName);
            
            loggerInstances.put(aClassName, logger);
        }
        
        return logger;
    }

    /**
     * Get a new instance of the logger (helper method for static getLogger).
     * @return New <code>Logger</code>-instance.
     */
    protected static Logger getNewLoggerInstance() {
        if (implClass != null) {
            try {
                // The class needs an accessible no-argument constructor; on any failure the
                // default logger is used.
                return (Logger)implClass.newInstance();
            } catch (Exception ex) {
                PrintStream out = System.err;
                out.println("[" + Logger.class.getName() 
                                + ":findLoggerImpl] failed to instantiate logger implementation class " 
                                + implClass.getName() + ":");
                ex.printStackTrace();
            }
        }

        return new DefaultLogger();
    }

    /**
     * Constructor. Creates a new message buffer.
     */
    protected Logger() {
        msgBuffer = new StringBuffer(MSG_BUFSIZE);
    }

    /**
     * Helper method for setting the class name of creating class of this logger.
     * This function is used internally by the static initializer getLogger(...). 
     * @param aClassName The name of the class that creates the newly allocated logger.
     */
    protected void setClassName(String aClassName) {
        // The prefix " [name] " stays in the buffer and classNameLength marks where each message
        // starts.
        msgBuffer.append(" [").append(aClassName).append("] ");
        classNameLength = msgBuffer.length();
    }

    /**
     * Helper method. Adds a message and the class name at the begining to the message string.
     * @param aMsg A message that should be printed.
     * @return The message including the class name.
     */
    protected String getCompleteMsg(String aMsg) {
        String completeMsg;

        // The shared buffer is locked so concurrent messages don't mix; it is cut back to the
        // prefix after each use.
        synchronized (msgBuffer) {
            msgBuffer.append(aMsg);
            completeMsg = msgBuffer.toString();
            msgBuffer.setLength(classNameLength);
        }

        return completeMsg;
    }

    /**
     * Helper method. Adds the method name and a message and the class name at the begining
     * to the message string.
     * @param aMethodName A method name that invokes the logger.
     * @param aMsg A message that should be printed.
     * @return The message including the class name.
     */
    protected String getCompleteMsg(String aMethodName, String aMsg) {
        String completeMsg;

        synchronized (msgBuffer) {
            msgBuffer.append(aMethodName).append(":").append(aMsg);

            completeMsg = msgBuffer.toString();
            msgBuffer.setLength(classNameLength);
        }

        return completeMsg;
    }

    /**
     * If the log level allows yes, pass a debug message to underlying system.
     * @param aMsg - message string.
     */
    @Override
    public void debug(String aMsg) {
        // Debug messages go to fine(), so they follow the fine level of the implementation.
        fine(aMsg);
    }
}
