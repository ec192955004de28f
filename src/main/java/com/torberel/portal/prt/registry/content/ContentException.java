package com.torberel.portal.prt.registry.content;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An exception for errors occured with IContent.
 *
 * @see IContent 
 */
public class ContentException extends Exception
{
    /**
     * Kept in a field of its own, separate from any cause held by Throwable. The getCause override
     * returns only this field.
     */
    private Throwable mm_cause = null;

    /**
     * Returns the occurred exception that caused this exception.
     * @return the occurred exception that caused this exception
     */
    public Throwable getCause()
    {
        return mm_cause;
    }

    /**
     * Set the occurred exception that caused this exception.
     * @param t the occurred exception that caused this exception
     */
    public void setCause(Throwable t)
    {
        mm_cause = t;
    }

    /**
     * Constructor for general usage.
     * @param message an error message
     */
    public ContentException(String message)
    {
        super(message);
    }

    /**
     * Constructor for wrapping an other exception.
     * @param t an occurred exception
     */
    public ContentException(Throwable t)
    {
        // A fixed generic message; the real detail lives in the wrapped cause.
        super("ContentException");
        setCause(t);
    }

    /**
     * Constructor for wrapping an other exception and setting an error message.
     * @param message an error message
     * @param t an occurred exception
     */
    public ContentException(String message, Throwable t)
    {
        super(message);
        setCause(t);
    }

    /**
     * Prints the stack trace to the System.err stream.
     */
    public void printStackTrace()
    {
        // Goes through the PrintStream overload, so the cause is printed as well.
        printStackTrace(System.err);
    }

    /**
     * Prints the stack trace to a PrintWriter.
     * @param pw a PrintWriter
     */
    public void printStackTrace(PrintWriter pw)
    {
        super.printStackTrace(pw);
        // Prints the wrapped cause after this trace, headed "Caused by: ".
        if (mm_cause != null)
        {
            pw.print("Caused by: ");
            mm_cause.printStackTrace(pw);
        }
    }

    /**
     * Prints the stack trace to a PrintStream.
     * @param ps a PrintStream
     */
    public void printStackTrace(PrintStream ps)
    {
        super.printStackTrace(ps);
        if (mm_cause != null)
        {
            ps.print("Caused by: ");
            mm_cause.printStackTrace(ps);
        }
    }

    /**
     * Prints the stack trace in HTML to a String
     * @return an HTML page containing the stack trace
     */
    public String toHTML()
    {
        // The text is not HTML-escaped, so any markup in messages reaches the page as is.
        return "<pre>" + toText() + "</pre>";
    }

    /**
     * Prints the stack trace to a String
     * @return the error message made readable.
     */
    public String toText()
    {
        // Uses the platform default charset both for writing and for toString.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream printstream = new PrintStream(baos, true);
        printStackTrace(printstream);
        return baos.toString();
    }
}
