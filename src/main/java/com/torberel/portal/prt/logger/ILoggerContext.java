package com.torberel.portal.prt.logger;

/**
 * ILoggerContext gives access to the log file and its loggers.
 *
 */
public interface ILoggerContext
{
	/**
	 * Get path to log file. This log file can be viewed via Portal viewer
	 * @return path to log file
	 */
	public String getPath();

	/**
	 * Get console object
	 * @param name console name
	 * @return <b>ILogger</b> instance
	 */
	public ILogger getLogger(String name);

	/**
	 * Get console object. Console will be declared with current class name
	 * @return <b>ILogger</b> instance
	 */
	public ILogger getLogger();
	
	/**
	 * Get name of log file
	 * @return file name
	 */
	public String getName();
	
};
