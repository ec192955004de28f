package com.torberel.portal.transport;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * default logger / log utility implementation.
 * This is a singleton classname-aware logger.
 *
 */
public abstract class Logger
	implements ILogger {

    /**
     * buffer length for first part -> classname.
     */
    protected static final int MSG_BUFSIZE = 200;

	/**
	 * the id for the default logger instance (classname=null).
	 */
	protected static final String DEFAULT_LOGGER_NAME = "__DEFAULT__";

	/**
	 * logger instances.
	 */
	protected static Hashtable loggerInstances = new Hashtable();

	/**
	 * Each logger's buffer holds its class-name prefix followed by the current message, and is
	 * truncated back to the prefix after every message.
	 */
	protected StringBuffer msgBuffer;

	protected int classNameLength = 0;
	
	private static Class implClass;

	/**
	* set the logger implementation class used for new logger instances.
	*/
	public static synchronized void init(Class aImplementationClass) {
		// This only affects loggers created after the call. Loggers already cached keep their
		// class.
		implClass = aImplementationClass;
	}



	/**
	 * get the one-and-only default logger instance.
	 *
	 * @return default logger instance (classname=null)
	 */
	public static synchronized ILogger getLogger() {
		Logger logger = (Logger)loggerInstances.get(DEFAULT_LOGGER_NAME);
		if (logger == null) {
			logger = getNewLoggerInstance();
			loggerInstances.put(DEFAULT_LOGGER_NAME, logger);
		}
		return logger;
	}


	/**
	 * get the unique singleton logger instance for a given class.
	 *
	 * @param aClassName the classname for which to get the logger
	 * @return class specific logger instance
	 */
	public static synchronized ILogger getLogger(String aClassName) {
		Logger logger = (Logger) loggerInstances.get(aClassName);
		// Each class name gets one logger, created and cached under the class lock. A null name
		// would fail in Hashtable.
		if (logger == null) {						
			logger = getNewLoggerInstance();
			logger.setClassName(aClassName);
			loggerInstances.put(aClassName, logger);
		}
		return logger;
	}

	/**
	 * Create a new instance of the configured implementation class.
	 * The DefaultLogger is used if none is configured or it cannot be instantiated.
	 */
	protected static Logger getNewLoggerInstance() {
		
		if (implClass != null) {
			try {
				// The configured class needs a public no-argument constructor and must extend
				// Logger, otherwise the fallback below is used.
				return (Logger) implClass.newInstance();
			}
			catch (Exception ex) {
				PrintStream	out	= System.err;
				out.println("[" + Logger.class.getName() + ":findLoggerImpl] failed to instantiate logger implementation class " +
				            implClass.getName() + ":");
				ex.printStackTrace();
			}
		}

		return new com.torberel.portal.transport.DefaultLogger();
	}


	/**
     * default constructor.
     */
    protected Logger() {
		msgBuffer = new StringBuffer(MSG_BUFSIZE);
	}


	/**
	 * set the classname for this logger.
	 *
	 * @param aClassName the name of the class using this logger
	 */
    protected void setClassName(String aClassName) {
		// The prefix is " [name] "; classNameLength records its length so that each message can be
		// cut back to it.
		msgBuffer.append(" [")
		         .append(aClassName)
				 .append("] ");
		classNameLength = msgBuffer.length();
	}


	protected String getCompleteMsg(String aMsg) {
		String completeMsg;
		synchronized(msgBuffer) {
			msgBuffer.append(aMsg);
			completeMsg = msgBuffer.toString();
			msgBuffer.setLength(classNameLength);
		}
		return completeMsg;
	}


	protected String getCompleteMsg(String aMethodName, String aMsg) {
		String completeMsg;
		synchronized(msgBuffer) {
			msgBuffer.append(aMethodName).append(":")
			         .append(aMsg);
			completeMsg = msgBuffer.toString();
			msgBuffer.setLength(classNameLength);
		}
		return completeMsg;
	}

	/**
	 * alias for "fine".
	 */
	public void debug(String aMsg) {
		fine(aMsg);
	}
}
