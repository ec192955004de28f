package com.torberel.portal.design.versionsupport;

/**
 * Signals that required import data is not available.
 */
public abstract class DataAvailablityException extends DesignImportException
{
	/**
	 * Abstract, so only concrete subclasses can be thrown.
	 */
	public DataAvailablityException()
	{
	}

	public DataAvailablityException(String message)
	{
		super(message);
	}

	public DataAvailablityException(String message, Exception cause)
	{
		super(message, cause);
	}
}
