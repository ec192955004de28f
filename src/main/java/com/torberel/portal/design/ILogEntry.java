package com.torberel.portal.design;

/**
 * Represents one entry in the log of the Portal Design system
 * 
 */
public interface ILogEntry {

	/**
	 * Level indicating in an ILogEntry instance: used to inform about
	 * something successful.
	 * 
	 * @see #getLevel()
	 */
	public static final int SUCCESS = 2;

	/**
	 * Level indicating in an ILogEntry instance: used to inform about 
	 * something interesting happened or  an operation was actually carried out.
	 */
	public static final int INFO = 2;

	/**
	 * Level indicating in an ILogEntry instance: something went wrong that could
	 * be dealt with and where it is really interesting for the user to be informed about
	 * the actual problem! 
	 */ 
	public static final int WARNING = 3;

	/**
	 * Level indicating in an ILogEntry instance: something went really wrong that CANNOT 
	 * be dealt with so that execution can only go on in a very limited way
	 * at best or go horrible wrong in the worst case! Such things should never happen 
	 * during normal running of an appliction with the PORTAL Design system!
	 */
	public static final int SEVERE = 4;
	
	
	/**
	 * Level indicating in an ILogEntry instance: something went wrong
	 * that CANNOT be dealt with so that execution of the program has
	 * to stop. 
	 */
	public static final int FATAL = 4;

	/**
	 * Level used for debug message.
	 */
	public static final int D = 1;

	/**
	 * Retrieves the level of the log entry this instance represents. The levels
	 * correspond to static final int constants of the ILogEntry interface 
	 * 
	 * @return the level
	 */
	public int getLevel();

	/**
	 * Gets a String representation of the log level of the log entry. Can be used
	 * for instance to set the color in which the log message should be presented. 
	 * 
	 * @return a String representing the level
	 */
	public String getLevelText();


	/**
	 * 
	 * @return the message contained in this log entry
	 */
	public String getMessage();
    
    /**
     * Gets the related Throwable instance 
     */
    public Throwable getThr();
    


}
