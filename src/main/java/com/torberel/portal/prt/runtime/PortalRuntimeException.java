/*
 * Unchecked portal exception that keeps its own cause field and can render its stack trace as text
 * or HTML. The constructors that take a message HTML-escape it before storing it. A static check
 * of java.version decides whether printStackTrace also prints the cause itself. toText prints the
 * trace into memory, and toHTML escapes that text and wraps it in a pre block.
 */
package com.torberel.portal.prt.runtime;

import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

public class PortalRuntimeException extends RuntimeException
{
  private Throwable mm_cause = null;
  private static boolean mm_javaVersion1_3OrBelow = true;

  public PortalRuntimeException(String aString)
  {
    // Because the text is stored escaped, getMessage returns the escaped form, and subclasses such
    // as ResourceException build on it.
    super(StringUtils.escapeToHTML(aString));
  }

  public PortalRuntimeException(Throwable aThrowable)
  {
    super("PortalRuntimeException");
    setException(aThrowable);
  }

  public PortalRuntimeException(String aString, Throwable aThrowable)
  {
    super(StringUtils.escapeToHTML(aString));
    setException(aThrowable);
  }

  /**
   * getException and getCause read the same field, which setException and setCause both write.
   */
  public Throwable getException()
  {
    return this.mm_cause;
  }

  public void setException(Throwable aThrowable)
  {
    this.mm_cause = aThrowable;
  }

  public void setCause(Throwable aThrowable)
  {
    this.mm_cause = aThrowable;
  }

  /**
   * Overrides Throwable.getCause, so on newer runtimes the built-in trace printing shows this
   * cause in its own "Caused by" section.
   */
  public Throwable getCause()
  {
    return this.mm_cause;
  }

  public void printStackTrace()
  {
    printStackTrace(System.err);
  }

  public void printStackTrace(PrintWriter aPrintWriter)
  {
    super.printStackTrace(aPrintWriter);
    // The cause is printed by hand only on 1.3 and earlier, since later runtimes already print it
    // through getCause.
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

  public static void printCausedBy(boolean aboolean)
  {
  }

  public String toHTML()
  {
    return "<pre>" + StringUtils.escapeToHTML(toText()) + "</pre>";
  }

  public String toText()
  {
    // The stream autoflushes, and toString decodes the bytes with the platform default charset.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream printstream = new PrintStream(baos, true);
    printStackTrace(printstream);
    return baos.toString();
  }

  static
  {
    // Declared outside the try, so the warning can show the value that failed.
    String s = null;
    try
    {
      s = System.getProperty("java.version");
      // Third character is the minor version, for example "1.3.1" gives 3 and keeps cause printing
      // on. A value not starting with "1." is Java 9 or later and turns it off. A null value falls
      // to the catch block and keeps the default.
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
