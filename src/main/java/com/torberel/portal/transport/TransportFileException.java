package com.torberel.portal.transport;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This exception is used when the transport file seems to contain
 * corrupt or erroneous data.
 */
public class TransportFileException
extends IOException
{

	private static final long serialVersionUID = 0L;

	/**
	 * The separator is read once when the class loads, falling back to a newline if the property
	 * is missing.
	 */
	protected final static String NEWLINE = System.getProperty("line.separator", "\n");

	/**
	 * The cause is kept in a field of its own, not in Throwable's cause, so getCause() returns
	 * null and only getException() and these print methods expose it.
	 */
	private Throwable originalException;
	private String objectUrl;
	private String transportFilename;

	public TransportFileException (String aMessage, Throwable aRootCause )
	{
		this(aMessage, aRootCause, null, null);
	}

	public TransportFileException (String aMessage, Throwable aRootCause, String aObjectUrl )
	{
		this(aMessage, aRootCause, aObjectUrl, null);
	}

	public TransportFileException (String aMessage, Throwable aRootCause, String aObjectUrl, String aTransportFilename)
	{
		// Sets the same fields, in the same order, as the matching TransportException constructor.
		super(aMessage);
		setException(aRootCause);
		setObjectUrl(aObjectUrl);
		setTransportFilename(aTransportFilename);
	}

	public TransportFileException (String aMessage )
	{
		super(aMessage);
	}

	/**
	 * No detail message is set, so getMessage falls back to the class name.
	 */
	public TransportFileException (Throwable aRootCause )
	{
		setException(aRootCause);
	}

	/**
	 * Gets the original exception that caused this class to be raised.
	 *
	 * @return  the original exception that caused this class to be raised.
	 */
	public Throwable getException()
	{
		return originalException;
	}

	/**
	 * Sets an original exception, which actually caused this class to be raised.
	 *
	 * @param  t the exception that caused this class to be raised.
	 */
	public final void setException (Throwable t)
	{
		originalException = t;
	}

	/**
	 * Prints this <code>TransportFileException</code> and its backtrace to
	 * the specified print stream.
	 *
	 * @param out <code>PrintStream</code> to use for output
	 */
	public void printStackTrace (PrintStream out)
	{
		// Locking the stream keeps this trace and the original trace together when other threads
		// print to the same stream.
		synchronized (out)
		{
			super.printStackTrace(out);
			if (originalException != null)
			{
				out.println();
				out.println("Original exception: ");
				originalException.printStackTrace(out);
			}
		}
	}

	/**
	 * Prints this <code>TransportFileException</code> and its backtrace to
	 * the specified print writer.
	 *
	 * @param out <code>PrintWriter</code> to use for output
	 */
	public void printStackTrace (PrintWriter out)
	{
		synchronized (out)
		{
			super.printStackTrace(out);
			if (originalException != null)
			{
				out.println();
				out.println("Original exception: ");
				originalException.printStackTrace(out);
			}
		}
	}

	/**
	 * Prints this <code>TransportFileException</code> and its backtrace to the
	 * standard error stream. This method prints a stack trace for this
	 * <code>TransportFileException</code> object on the error output stream that is
	 * the value of the field <code>System.err</code>.
	 *
	 * @see	java.lang.System#err
	 */
	public void printStackTrace()
	{
		// Goes through the PrintStream overload so the original exception is also printed.
		printStackTrace(System.err);
	}

	/**
	 * Gets the message for this <code>TransportFileException</code>.
	 *
	 * @return	the detail message or the classname if no detail exists.
	 */
	public String getMessage()
	{
		// Example: the message "bad header" with a cause whose message is "EOF" gives "bad
		// header", a line separator, then "EOF".
		String msg = super.getMessage();
		if (msg == null)
		{
			// The class name stands in for a missing message, so the result is never null.
			msg = getClass().getName();
		}
		if (originalException != null)
		{
			String originalMsg = originalException.getMessage();
			// A cause with a null message adds nothing, and the outer message is returned on its
			// own.
			if (originalMsg != null)
			{
				// The +2 leaves room for a two-character line separator; StringBuffer grows the
				// buffer if the separator is longer.
				StringBuffer sb = new StringBuffer(msg.length() + originalMsg.length() + 2);
				sb.append(msg).append(NEWLINE).append(originalMsg);
				msg = sb.toString();
			}
		}
		return msg;
	}

	/**
	 * Sets the object URL for which the exception was thrown.
	 *
	 * @param aObjectUrl The object URL for which the exception was thrown;
	 * <code>null</code> if the exception was not thrown for a specific object.
	 */
	public final void setObjectUrl(String aObjectUrl)
	{
		objectUrl = aObjectUrl;
	}

	/**
	 * Gets the object URL for which the current exception was thrown.
	 *
	 * @return The object URL for which this exception was thrown;
	 * <code>null</code> if no specific object can be associated with
	 * this exception.
	 */
	public String getObjectUrl()
	{
		return objectUrl;
	}

	/**
	 * Sets the transport file name for which the exception was thrown.
	 *
	 * @param aFilename The transport file name for which the exception was thrown;
	 * <code>null</code> if the exception was not thrown for a specific transport file.
	 */
	public final void setTransportFilename(String aFilename)
	{
		transportFilename = aFilename;
	}

	/**
	 * Gets the transport file name for which the current exception was thrown.
	 *
	 * @return The transport file name for which this exception was thrown;
	 * <code>null</code> if no specific transport file name can be associated with
	 * this exception.
	 */
	public String getTransportFilename()
	{
		return transportFilename;
	}

	/**
	 * The object and file lines are added only when those values are set.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(200);
		sb.append(getMessage());
		if (getObjectUrl() != null)
		{
			sb.append(NEWLINE);
			sb.append("Object ID: ");
			sb.append(getObjectUrl());
		}
		if (getTransportFilename() != null)
		{
			sb.append(NEWLINE);
			sb.append("Transport File: ");
			sb.append(getTransportFilename());
		}

		return sb.toString();
	}

}
