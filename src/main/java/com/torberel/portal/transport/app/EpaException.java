package com.torberel.portal.transport.app;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception for errors while handling EPA files, optionally wrapping an original exception.
 */
public class EpaException
	extends IOException
{
	/**
	 * Exceptions created by this class are never copied between incompatible versions, so a fixed
	 * UID is kept.
	 */
	private static final long serialVersionUID = 0L;

	/** line separator */
	protected static final String NEWLINE = System.getProperty("line.separator", "\n");

	/**
	 * The wrapped original exception, may be null.
	 */
	private Throwable originalException;

	
	/**
	 * Constructs an exception.
	 * @param s error message
	 */
	public EpaException(String s){
		super(s);
		originalException = null;
	}

	/**
	 * Constructs exception.
	 * @param s error message
	 * @param exception Exception
	 */
	public EpaException(String s, Throwable exception){
		super(s);
		setException(exception);
	}

	/**
	 * Gets the original exception.
	 * @return the original exception
	 */
	public Throwable getException(){
		return originalException;
	}

	/**
	 * Sets the original exception.
	 * @param t the original exception
	 */
	public final void setException(Throwable t){
		originalException = t;
	}

	/**
	 * Prints this stack trace followed by the one of the original exception.
	 * @param out PrintStream
	 */
	public void printStackTrace(PrintStream out){
		// Holding the lock keeps both traces together when other threads print to the same stream.
		synchronized (out){
			super.printStackTrace(out);

			if (originalException != null){
				out.println();
				out.println("Original exception: ");
				originalException.printStackTrace(out);
			}
		}
	}

	/**
	 * Prints this stack trace followed by the one of the original exception.
	 * @param out PrintWriter
	 */
	public void printStackTrace(PrintWriter out){
		// Same as the PrintStream variant, so both trace kinds look alike.
		synchronized (out){
			super.printStackTrace(out);

			if (originalException != null){

				out.println();
				out.println("Original exception: ");

				originalException.printStackTrace(out);
			}
		}
	}

	/**
	 * Prints the stack traces to System.err.
	 */
	public void printStackTrace(){
		printStackTrace(System.err);
	}

	/**
	 * Gets the message, followed by the message of the original exception if present.
	 * @return String
	 */
	public String getMessage(){
		String msg = super.getMessage();

		if (originalException != null){
			String originalMsg = originalException.getMessage();

			// Without an original message the own message is returned unchanged, even if it is
			// null.
			if (originalMsg != null){
				// A null own message is appended as the text "null", e.g. "null" + NEWLINE + "disk
				// full".
				StringBuffer sb = new StringBuffer(((msg != null) ? msg.length() : 0) + originalMsg.length()+1);
				sb.append(msg).append(NEWLINE).append(originalMsg);
				msg = sb.toString();
			}
		}
		return msg;
	}
}
