/*
 * Console-only logger offering the same calls as the file-backed loggers: timestamped info,
 * warning and severe lines and %1 to %5 placeholder filling all end in writeln, which prints to
 * standard output, while writeDot prints progress marks.
 */
package com.torberel.portal.pcd.admintools.standalone.console;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TestLoggerConsole
{

	/**
	 * Eager single instance; the private constructor makes getInstance the only way to obtain it.
	 */
	private static final TestLoggerConsole INSTANCE = new TestLoggerConsole();

	private TestLoggerConsole()
	{
		super();
	}

	public static TestLoggerConsole getInstance()
	{
		return INSTANCE;
	}

	// dates
	private final Calendar mm_calendar = Calendar.getInstance();
	private static final String mm_dateformatstring = "dd.MM.yyyy HH:mm:ss";

	private final SimpleDateFormat mm_dateform = new SimpleDateFormat(mm_dateformatstring);

	/**
	 * get date string
	 */
	public String getTimeString()
	{
		String out;
		Date date = new Date();
		StringBuffer buffer = new StringBuffer(40);
		mm_dateform.format(date, buffer, new FieldPosition(0));
		out = buffer.toString();
		return out;
	}
	public void info(String aString)
	{
		writeln(getTimeString() + "  Info:    " + aString);
	}
	public void warning(String aString)
	{
		writeln(getTimeString() + "  Warning: " + aString);
	}
	public void severe(String aString)
	{
		writeln(getTimeString() + "  Error:   " + aString);
	}
	public void writeln(String aString)
	{
		System.out.println(aString);
	}

	/**
	 * Prints a dot with no newline, so repeated calls build one progress line until the next
	 * writeln ends it.
	 */
	public void writeDot()
	{
		System.out.print('.');
	}

	/** writes a message after replacing %1 with the parameter
	 *  @param aString is the string to be printed
	 *  @param par1 the parameter added in the message
	 */
	public void writeln(String aString, String par1)
	{
		aString = replaceVariable(aString, par1, "%1");
		writeln(aString);
	}

	public void writeln(String aString, String par1, String par2)
	{
		// Each step replaces only the first occurrence of its own placeholder.
		String temp = replaceVariable(aString, par1, "%1");
		temp = replaceVariable(temp, par2, "%2");
		writeln(temp);
	}

	public void writeln(String aString, String par1, String par2, String par3)
	{
		String temp = replaceVariable(aString, par1, "%1");
		temp = replaceVariable(temp, par2, "%2");
		temp = replaceVariable(temp, par3, "%3");
		writeln(temp);
	}

	public void writeln(String aString, String par1, String par2, String par3, String par4)
	{
		String temp = replaceVariable(aString, par1, "%1");
		temp = replaceVariable(temp, par2, "%2");
		temp = replaceVariable(temp, par3, "%3");
		temp = replaceVariable(temp, par4, "%4");
		writeln(temp);
	}

	public void writeln(String aString, String par1, String par2, String par3, String par4, String par5)
	{
		String temp = replaceVariable(aString, par1, "%1");
		temp = replaceVariable(temp, par2, "%2");
		temp = replaceVariable(temp, par3, "%3");
		temp = replaceVariable(temp, par4, "%4");
		temp = replaceVariable(temp, par5, "%5");
		writeln(temp);
	}

	// replaces the first occurrence of the two-character placeholder var with par
	private String replaceVariable(String aString, String par, String var)
	{
		// A match is cut out as two characters, the length of every placeholder used; with no
		// match the input is returned unchanged, so a missing placeholder is silently ignored.
		if (aString.indexOf(var) > -1)
		{
			int idx = aString.indexOf(var);
			StringBuffer buf = new StringBuffer();
			buf.append(aString.substring(0, idx));
			buf.append(par);
			buf.append(aString.substring(idx + "%2".length(), aString.length()));
			return buf.toString();
		}
		else
		{
			return aString;
		}
	}

	/**
	 * Prints the message without a timestamp, the trace on standard error, then a blank line; t
	 * must be non-null, since printStackTrace is called on it directly.
	 */
	public void severe(String aMessage, Throwable t)
	{
		System.out.println(aMessage);
		t.printStackTrace();
		System.out.println("");
	}

}
