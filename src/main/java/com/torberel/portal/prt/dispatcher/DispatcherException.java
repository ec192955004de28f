package com.torberel.portal.prt.dispatcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The
 * <code>DispatcherException</code>
 * class is generic exception thrown.
 * It can wrap another exception in its constructor.
 * The usage is like:
 * <pre>
 * public void performMe() throws DispatcherException {
 * 	try {
 * 	} catch (SQLException sqle) {
 * 		throw new DispatcherException(sqle,"cannot connect!");
 * 	}
 * }
 * </pre>
 *
 * The DispatcherException class takes care of the output of the stacktrace (by overriding
 * the printStackTrace() method)
 *
 */
public class DispatcherException extends Exception {
	private Throwable mm_throwable = null;

	private static boolean mm_javaVersion1_3OrBelow = true;
	static {
		//This is only run once, when this class (the one defining this initializer) is loaded!
		String javaVersion = null;

		try {
			javaVersion = System.getProperty("java.version");
			// The prefix test runs before charAt(2), so a short version such as "17" clears the
			// flag too. A null property is reported on System.err, printing "null", and the flag
			// stays true.
			// "1.4.2" gives 4 and "17" fails the prefix test; both clear the flag.
			if (!javaVersion.startsWith("1.") || Character.digit(javaVersion.charAt(2),10) >3) {
				mm_javaVersion1_3OrBelow = false;
			}	
		} catch (Exception e) {
			System.err.println("Java version could not be detected. Property 'java.version', exception: "+javaVersion+", "+e);
			e.printStackTrace();
		}
	}

	/**
	 * Initializes the DispatcherException
	 * @param orig	The original Exception with stacktrace
	 * @param s	String
	 */
	public DispatcherException(Throwable orig,String s) {
		// orig may be null; printStackTrace then adds no cause.
		super(s);
		mm_throwable = orig;
	}

	/**
	 * 
	 * @param s
	 */
	public DispatcherException(String s) {
		super(s);
	}

	/**
	 * Overriding of printStackTrace method:
	 * Printstacktrace uses current settings in console window (System.err),
	 */
	public void printStackTrace() {
		printStackTrace( System.err );
	}

	/**
	 * Overriding of printStackTrace method:
	 * Prints the stack trace of this exception. On Java 1.3 or below,
	 * where the cause is not printed by the runtime, the stack trace of
	 * the cause follows, if one has been set.
	 */
	public void printStackTrace( PrintWriter s ) {

        super.printStackTrace(s);
		
		// Before Java 1.4 the runtime does not print causes, so it is appended here. Later
		// runtimes print it through the overridden getCause.
		if ( mm_javaVersion1_3OrBelow && mm_throwable!= null ) {
			s.print("Caused by: ");
			mm_throwable.printStackTrace(s);
		}
    }

	/**
	 * Overriding of printStackTrace method:
	 * Prints the stack trace of this exception. On Java 1.3 or below,
	 * where the cause is not printed by the runtime, the stack trace of
	 * the cause follows, if one has been set.
	 */ 
	
    public void printStackTrace( PrintStream s ) {
        super.printStackTrace(s);

		if ( mm_javaVersion1_3OrBelow && mm_throwable != null ) {
			s.print("Caused by: ");
			mm_throwable.printStackTrace(s);
	    }
    }
    
    //-- cause handling
    public void setCause(Throwable cause) {
        mm_throwable=cause;    
    }
    
    /**
     * @return Throwable if cause set, otherwise null;
     */
    public Throwable getCause() {
        return mm_throwable; 
    }
 
	public String toHTML() {
		// Wraps the text in pre only; characters inside the trace are left unescaped.
		return "<pre>" + toText() + "</pre>";
	}
	
	/**
	 * Captures the same output as printStackTrace(PrintStream), including the cause, decoded with
	 * the platform default charset.
	 */
	public String toText() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream printstream = new PrintStream( baos , true );
		printStackTrace( printstream );

		return baos.toString();
	}
}
