package com.torberel.portal.prt.deployment.hook;

import java.io.PrintStream;
import java.io.PrintWriter;

public class DeploymentHookException extends Exception {
	private Throwable mm_cause = null;

	//will be determined in the static initialiser
	private static boolean mm_javaVersion1_3OrBelow = true;
	static {
		//This is only run once, when this class (the one defining this initializer) is loaded!
		String javaVersion = null;
		try {
			javaVersion = System.getProperty("java.version");
			// Leaves the flag true only for "1.0" to "1.3". "1.4.2" reads digit 4 and "11.0.2"
			// lacks the "1." prefix, so both clear it. A null property or a short string throws
			// and keeps true.
			if (!javaVersion.startsWith("1.") || Character.digit(javaVersion.charAt(2),10)>3) {
				mm_javaVersion1_3OrBelow = false;
			}	
		} catch (Exception ignore) {
		}
	}

	/**
	 * Overridden so Throwable's own printing on Java 1.4 and later finds this cause.
	 */
	public Throwable getCause() {
			return mm_cause;
	}

	public void setCause(Throwable t) {
		mm_cause = t;
	}

	public DeploymentHookException(String s) {
		super(s);
	}

	/**
	 * The message is always "PortalException"; the real detail is in the cause.
	 */
	public DeploymentHookException( Throwable cause ) {
		super("PortalException");
		setCause(cause);
	}

	public DeploymentHookException( String s , Throwable cause ) {
		super(s);
		setCause(cause);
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
		
		// Only Java 1.3 and below need this. Later runtimes already print the cause through
		// getCause, so printing it here would show it twice.
		if ( mm_javaVersion1_3OrBelow && mm_cause != null ) {
			s.print("Caused by: ");
			mm_cause.printStackTrace(s);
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

		if ( mm_javaVersion1_3OrBelow && mm_cause != null ) {
			s.print("Caused by: ");
			mm_cause.printStackTrace(s);
	    }
	}
}
