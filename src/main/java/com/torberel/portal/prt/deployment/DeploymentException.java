package com.torberel.portal.prt.deployment;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Used for exceptional states during deployment.
 */

public class DeploymentException extends Exception
{

	/** This contains the Exception/Cause for which this DeploymentException was thrown. */
	private Throwable mm_cause = null;	
  
	/**
	 * Holds whether we are running in a given java version and below. This will
	 * be set by a static initializer.
	 */
	private static boolean mm_javaVersion1_3OrBelow;

	/**
	 * This static intializer determines what java version we are running in. It
	 * sets the value of {@link #mm_javaVersion1_3OrBelow} to false if the "java.version" property
	 * does not start with "1." or its third character is a digit above 3.
	 * <p>
	 * If we cannot determine the java version correctly, it is set to true.
	 */
	static {
		// Starts as null, so a missing property fails at charAt and ends in the catch.
		String currentJavaVersion = null;
		try {
			currentJavaVersion = System.getProperty ("java.version");
			// Reads the character after "1.": "1.4.2" gives 4, so the flag becomes false; a string
			// without the "1." prefix ("9", "17") is Java 9 or later and clears it too. A null or
			// too-short "1." string throws and sets the flag to true.
			if (!currentJavaVersion.startsWith ("1.") || Character.digit (currentJavaVersion.charAt (2), 10) > 3) {
				mm_javaVersion1_3OrBelow = false;
			}
		} catch (Exception e) {
			// Whatever, everything set to true ...
			mm_javaVersion1_3OrBelow = true;
		}
	}

	/**
	 * This is the getter for {@link #mm_cause}.
	 * <p>
	 * {@link #mm_cause}, if non-null, is the cause for which this DeploymentException
	 * was thrown.
	 */
	public Throwable getCause() {
		// Overrides Throwable.getCause, so standard cause printing sees mm_cause; null unless a
		// cause was set.
		return mm_cause;
	}
  
	/**
	 * Setter method for {@link #mm_cause}.
	 */
	public void setCause (final Throwable argCause) {
		// May be called again and replaces the cause; there is no once-only check as with
		// initCause.
		mm_cause = argCause;
	}

	/**
	 * Constructor with String extension.
	 */
	public DeploymentException(String extension)
	{
		super(extension);    
	}

	/**
	 * Constructor with Throwable extension.
	 */
	public DeploymentException(Throwable e)
	{
		// The message is always "PortalException"; the message of e is not copied.
		super("PortalException");
		setCause (e);
	}

      public DeploymentException(String txt, Throwable e)
      {
        super(txt);
        setCause (e);
      }

	/**
	* Override method Throwable.printStackTrace(). Prints this stack trace to
	* System.err.
	*/
	public void printStackTrace() {
        // Routes through the PrintStream overload, so the version check applies there too.
        printStackTrace(System.err);
	}

	/**
	* Override method Throwable.printStackTrace(). See if we run in an JDK 1.3 or less
	* environment. If so, make the call to parent method and then print the chained cause.
	* @param writer The writer to which to print this stack trace
	*/
	public void printStackTrace(PrintWriter writer) {
	        super.printStackTrace(writer);
	        // Since Java 1.4, Throwable prints "Caused by" itself through getCause(), so printing
	        // only when the flag is set avoids a second copy of the cause.
	        if (mm_javaVersion1_3OrBelow && mm_cause != null) {
	                writer.print("Caused by: ");
	                mm_cause.printStackTrace(writer);
			}
	}

	/**
	* Override method Throwable.printStackTrace(). See if we run in an JDK 1.3 or less
	* environment. If so, make the call to parent method and then print the chained cause.
	* @param stream The stream to which to print this stack trace
	*/
	public void printStackTrace(PrintStream stream) {
		super.printStackTrace(stream);
		// Same rule as the PrintWriter overload.
		if (mm_javaVersion1_3OrBelow && mm_cause != null) {
			stream.print("Caused by: ");
			mm_cause.printStackTrace(stream);
		}
	}


}
