package com.torberel.portal.design;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * base exception of the design API carrying an optional cause
 */

public class DesignException extends Exception {

	/**
	 * Own cause field, kept here and returned by the final getCause().
	 */
	private final Throwable cause;
	
	public DesignException() {
		// The cast selects the String constructor; without it the call would be ambiguous with the
		// Throwable one.
		this( (String)null );
	}
	
	public DesignException( final String message ) {
		this( message, null );
	}
	
	public DesignException( final Throwable cause ) {
		this( null, cause );
	}
	
	public DesignException( final String message, final Throwable cause ) {
		super( message );
		this.cause = cause;
	}
	
	/**
	 * Final, so subclasses cannot hide the stored cause.
	 */
	public final Throwable getCause() {
		return cause;
	}
	
	// the stack trace is followed by the stack trace of the cause
	public final void printStackTrace() {
		printStackTrace( System.err );
	}
	
	public final void printStackTrace( final PrintStream ps ) {
		// Wraps the stream in a PrintWriter. The flush in the writer variant pushes the buffered
		// output through.
		printStackTrace( new PrintWriter( ps ) );
	}
	
	public final void printStackTrace( final PrintWriter pw ) {
		// Own trace first, then the cause's trace after "Caused by: ", so nested causes print
		// recursively.
		super.printStackTrace( pw );
		if( getCause() != null ) {
			pw.print( "Caused by: " );
			getCause().printStackTrace( pw );
		}
		// Flushed even without a cause; otherwise text could stay in the writer's buffer.
		pw.flush();
	}
}
