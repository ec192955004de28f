/*
 * Logger that writes only to the file named when the instance is created, with no console echo.
 * getInstance builds a new object on each call, which opens the file through enableLogToFile, and
 * keeps it in the static instance field. The initialized flag records whether that open succeeded,
 * and writeln and severe drop messages while it is false. Timestamped info, warning and severe
 * lines and the %1 to %5 overloads all funnel into writeln, and printHeader uses the same path to
 * write a banner.
 */
package com.torberel.portal.pcd.admintools.standalone.console;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TestLoggerDataFile
{

	private String logFileName = null;

	private static TestLoggerDataFile instance = null;

	private FileWriter out = null;
	private PrintWriter pw = null;
	private File f = null;
	/**
	 * Set only by enableLogToFile; true means out and pw are open and writes go through.
	 */
	boolean initialized = false;

	private TestLoggerDataFile(String aPath, boolean suppressHeader)
	{
		super();
		this.logFileName = aPath;
		enableLogToFile(logFileName, suppressHeader);
	}

	/**
	 * Each call creates and returns a fresh instance that reopens the file; the static field keeps
	 * only the latest one.
	 */
	public static TestLoggerDataFile getInstance(String aPath, boolean suppressHeader)
	{
		instance = new TestLoggerDataFile(aPath, suppressHeader);
		return instance;
	}

	/**
	 * Leaves suppressHeader false, so a newly created file starts with the separator lines.
	 */
	public static TestLoggerDataFile getInstance(String aPath)
	{
		return TestLoggerDataFile.getInstance(aPath, false);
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
		StringBuffer buffer = new StringBuffer("");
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
	/**
	 * Drops the line when no file was opened; otherwise appends it with CRLF and flushes.
	 */
	public void writeln(String aString)
	{
		if (!initialized)
			return;
		try
		{
			out.write(aString + "\r\n");
			out.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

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
		// The two-character skip matches every placeholder passed in: "a %2 b" with par "x"
		// becomes "a x b".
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

	public void enableLogToFile(String aFileName, boolean suppressHeader)
	{
		// A null or empty name leaves the logger inert instead of failing.
		if (aFileName == null || aFileName.length() < 1)
		{
			initialized = false;
			return;
		}
		f = new File(aFileName);
		// For an existing file the separator is written whatever suppressHeader says; only a new
		// file honours it.
		if (f.exists())
		{
			try
			{
				out = new FileWriter(aFileName, true);
				out.write("\r\n");
				out.write("--------------------------------------------------------------------------------\r\n");
				out.flush();
				pw = new PrintWriter(out, true);
				initialized = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				initialized = false;
				return;
			}
		}
		else
		{
			try
			{
				// create missing parent directories before creating the file
				if (f.getParentFile() == null || !f.getParentFile().exists())
				{
					String cPath = f.getCanonicalPath();
					int pos = cPath.lastIndexOf(File.separator);
					cPath = cPath.substring(0, pos);
					File parent = new File(cPath);
					parent.mkdirs();

				}
				f.createNewFile();
				out = new FileWriter(f);
				if (!suppressHeader)
				{
					out.write("\r\n");
					out.write("--------------------------------------------------------------------------------\r\n");
					out.flush();
				}
				pw = new PrintWriter(out, true);
				initialized = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// A failure leaves initialized false, so later writes are dropped rather than
				// raising errors.
				initialized = false;
			}
		}

	}

	/**
	 * Every banner line goes through writeln, so nothing appears if the file did not open; the
	 * location comes from getLoggerPath.
	 */
	protected void printHeader(String title)
	{
		writeln("****************************************************************************************************");
		writeln("");
		writeln("Log File:    " + title);
		writeln("");
		writeln("Date/Time:   " + this.getTimeString());
		writeln("");
		writeln("Location:    " + this.getLoggerPath());
		writeln("");
		writeln("****************************************************************************************************");
		writeln("");

	}

	protected void printHeader(String title, String comment)
	{
		writeln("****************************************************************************************************");
		writeln("");
		writeln("Log File:    " + title);
		writeln("");
		writeln("Date/Time:   " + this.getTimeString());
		writeln("");
		writeln("Location:    " + this.getLoggerPath());
		writeln("");
		writeln("Comment:     " + comment);
		writeln("");
		writeln("****************************************************************************************************");
		writeln("");

	}

	/**
	 * Returns the canonical form of the path given at creation, or null when it cannot be
	 * resolved.
	 */
	public String getLoggerPath()
	{
		try
		{
			return f.getCanonicalPath();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public void severe(String aMessage, Throwable t)
	{
		// Drops the message when no file was opened, like writeln.
		if (!initialized)
			return;
		try
		{
			// The message gets no timestamp; the stack trace goes through pw, which wraps the same
			// writer, before the final flush.
			out.write("Error: " + aMessage + "\r\n");
			if (t != null)
				t.printStackTrace(pw);
			out.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

}
