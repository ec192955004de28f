package com.torberel.portal.prt.logger;

import java.util.Hashtable;

/**
 * ILogger (or IConsole) interface defines usuall methods for logging
 *
 */
public interface ILogger
{
	
	/**
	 * Get current level of trace
	 * @return level of trace
	 */
	public Level getLevel();
	
	/**
	 * Set level of trace
	 * @param level level of trace
	 */
	public void setLevel(Level level);
	
	/**
	 * Initialize console
	 * @param params parameters
	 * @param context trace context service
	 */
	public void initialize(Hashtable params, ILoggerContext context);

	/**
	 * Check is console is active or not
	 * @return <b>true</b> if it's active
	 */
	public boolean isActive();

	/**
	 * Active/deactivate console
	 * @param active on/off console
	 */
	public void setActive(boolean active);
	
	/**
	 * Defines message pattern
	 * @param pattern message pattern
	 */
	public void setPattern(String pattern);

	/**
	 * Get message pattern
	 * @return message pattern
	 */
	public String getPattern();
    
	/**
	 * Set trace location name
	 * @param locationName location name
	 */
	public void setLocationName(String locationName);
	
    
	/**
	 * Get trace location name
	 * @return location name
	 */
	public String getLocationName();
	
	
    /**
     * A message is logged with the provided level.
     * 
     */
    public void log(String msg, Level level);

	 /**
	  * A message and throwable is logged with the provided level.
	  */
	 public void log(Throwable t, String msg, Level level);

	/**
	 * A message with object parameter is logged with the provided level.
	 */
	public void log(Object param, String msg, Level level);

	/**
	 * A message, with throwable as well as an object parameter is logged with the provided level.
	 */
	public void log(Object param, Throwable t, String msg, Level level);

    /**
     * A message is logged at WARNING level.
     * 
     */
    public void warning(String msg);

    /**
     * A message and throwable is logged at warning level.
     */
    public void warning(Throwable t, String msg);

    /**
     * A message with object parameter is logged at warning level.
     */
    public void warning(Object param, String msg);

    /**
     * A message, with throwable as well as an object parameter is logged at warning level.
     */
    public void warning(Object param, Throwable t, String msg);
    

    /**
     * A message is logged at info level.
     * 
     */
    public void info(String msg);

    /**
     * A message and throwable is logged at info level.
     */
    public void info(Throwable t, String msg);

    /**
     * A message with object parameter is logged at info level.
     */
    public void info(Object param, String msg);

    /**
     * A message, with throwable as well as an object parameter is logged at info level.
     */
    public void info(Object param, Throwable t, String msg);
	

	/**
	 * A message is logged at SEVERE level.
	 */
	public void severe(String msg);
	
	/**
	 * A message and throwable is logged at severe level.
	 */
	public void severe(Throwable t, String msg);

	/**
	 * A message with object parameter is logged at severe level.
	 */
	public void severe(Object param, String msg);

	/**
	 * A message, with throwable as well as an object parameter is logged at severe level.
	 */
	public void severe(Object param, Throwable t, String msg);
	
    

};
