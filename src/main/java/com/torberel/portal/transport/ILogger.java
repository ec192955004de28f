package com.torberel.portal.transport;

/**
 * <p>
 * Interface for logging utilities.
 * </p>
 */
public interface ILogger {
    /**
     * Indicates whether an info message will actually be logged.
     * @return true if an info message will actually be logged.
     */
    public boolean isInfo();

    /**
     * Indicates whether a debug message will actually be logged.
     * @return true if a debug message will actually be logged.
     */
    public boolean isDebug();

    /**
     * Indicates whether a warning message will actually be logged.
     * @return true if a warning message will actually be logged.
     */
    public boolean isWarning();

    /**
     * Indicates whether a severe message will actually be logged.
     * @return true if a severe message will actually be logged.
     */
    public boolean isSevere();

    /**
     * Logs an info message.
     * @param aMsg A string containing the message to log.
     */
    public void info(String aMsg);

    /**
     * Logs a warning message.
     * @param aMsg A string containing the message to log.
     */
    public void warning(String aMsg);

    /**
     * Logs a warning message.
     * @param aMsg A string containing the message to log.
     * @param aThrowable A throwable associated with the log message.
     */
    public void warning(String aMsg, Throwable aThrowable);

    /**
     * Logs a severe message.
     * @param aMsg A string containing the message to log.
     */
    public void severe(String aMsg);

    /**
     * Logs a severe message.
     * @param aMsg A string containing the message to log.
     * @param aThrowable A throwable associated with the log message.
     */
    public void severe(String aMsg, Throwable aThrowable);

    /**
     * Logs a fine message.
     * @param aMsg A string containing the message to log.
     */
    public void fine(String aMsg);

    /**
     * Logs a debug message.
     * @param aMsg A string containing the message to log.
     */
    public void debug(String aMsg);

    /**
     * Logs a debug message.
     * @param aMsg A string containing the message to log.
     * @param aThrowable A throwable associated with the log message.
     */
    public void debug(String aMsg, Throwable aThrowable);

    /**
     * Logs a serious error thrown as an exception.
     * @param aMethodName A string containing the method name from which the exception is rethrown to.
     * @param aThrowable A throwable associated with the log message.
     */
    public void throwing(String aMethodName, Throwable aThrowable);

    /**
     * Logs an entry into a method.
     * @param aMethodName A string containing the method name that is entered.
     */
    public void entering(String aMethodName);

    /**
     * Logs an exit from a method.
     * @param aMethodName A string containing the methode name that is exited.
     */
    public void exiting(String aMethodName);
}
