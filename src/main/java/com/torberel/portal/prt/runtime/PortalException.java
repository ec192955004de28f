package com.torberel.portal.prt.runtime;

import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Checked portal exception that keeps its own cause and prints it itself on runtimes that do not
 * chain causes.
 */
public class PortalException extends Exception
{
  private Throwable mm_cause = null;
  private static boolean mm_javaVersion1_3OrBelow = true;

  /**
   * Overrides the standard getCause so the stored cause is returned on every runtime.
   */
  public Throwable getCause()
  {
    return this.mm_cause;
  }

  public void setCause(Throwable aThrowable)
  {
    this.mm_cause = aThrowable;
  }

  public PortalException(String aString)
  {
    super(aString);
  }

  public PortalException(Throwable aThrowable)
  {
    super("PortalException");
    setCause(aThrowable);
  }

  public PortalException(String aString, Throwable aThrowable)
  {
    super(aString);
    setCause(aThrowable);
  }

  public void printStackTrace()
  {
    printStackTrace(System.err);
  }

  public void printStackTrace(PrintWriter aPrintWriter)
  {
    super.printStackTrace(aPrintWriter);
    // Newer runtimes print the cause through getCause themselves; printing it here too would show
    // it twice.
    if ((mm_javaVersion1_3OrBelow) && (this.mm_cause != null))
    {
      aPrintWriter.print("Caused by: ");
      this.mm_cause.printStackTrace(aPrintWriter);
    }
  }

  public void printStackTrace(PrintStream aPrintStream)
  {
    super.printStackTrace(aPrintStream);
    if ((mm_javaVersion1_3OrBelow) && (this.mm_cause != null))
    {
      aPrintStream.print("Caused by: ");
      this.mm_cause.printStackTrace(aPrintStream);
    }
  }

  public String toHTML()
  {
    // The trace is escaped before wrapping, so markup in messages cannot break the page.
    return "<pre>" + StringUtils.escapeToHTML(toText()) + "</pre>";
  }

  public String toText()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Auto-flush so the buffer holds the full trace when it is read.
    PrintStream printstream = new PrintStream(baos, true);
    printStackTrace(printstream);
    return baos.toString();
  }

  static
  {
    String s = null;
    try
    {
      s = System.getProperty("java.version");
      // Reads the minor version from the third character, for example "1.4.2" gives 4, so 1.4 and
      // later are treated as chaining causes. Strings without the "1." prefix come from Java 9 and
      // later, which chain causes too. A missing property or a short "1." string ends in the
      // catch block and keeps the old-runtime default.
      if (!s.startsWith("1.") || Character.digit(s.charAt(2), 10) > 3)
        mm_javaVersion1_3OrBelow = false;
    }
    catch (Exception exc)
    {
      // the logger is not available before the portal runtime is initialized
      ILogger logger = PortalRuntime.getLogger();
      if (logger != null)
        logger.warning(exc, "Java version could not be detected. Property 'java.version': " + s);
    }
  }
}
