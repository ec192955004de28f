package com.torberel.portal.transport;

/**
 * Signals a warning during the import or export process. This
 * exception should be thrown for errors resulting from inconsistent
 * or unclear data that are only warnings. It signals the calling
 * classes that the processing may be continued.
 */
public class TransportWarningException extends TransportException
{
	
	private static final long serialVersionUID = 0L;

	/**
	 * Creates a warning with no message, cause, object URL or file name; getMessage then returns
	 * the class name.
	 */
	protected TransportWarningException()
	{
		super();
	}

	public TransportWarningException(String aMessage, Throwable aRootCause)
	{
		super(aMessage, aRootCause);
	}

	/**
	 * There is no constructor that takes a transport file name; use setTransportFilename after
	 * construction.
	 */
	public TransportWarningException(String aMessage, Throwable aRootCause,
		String aObjectUrl)
	{
		super(aMessage, aRootCause, aObjectUrl);
	}

	public TransportWarningException(String aMessage)
	{
		super(aMessage);
	}

	public TransportWarningException(Throwable aRootCause)
	{
		super(aRootCause);
	}

}
