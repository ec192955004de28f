/*
 * Process-wide logger that prints each message to standard output and, once enableLogToFile opens
 * a file, also appends it there with CRLF line endings. The info, warning and severe methods add a
 * timestamp and a fixed-width level tag, then pass the line to writeln; the multi-argument writeln
 * overloads first fill the %1 to %5 placeholders. The logToFile flag and the out writer are shared
 * state that every file write checks, so output goes only to the console until enableLogToFile
 * succeeds and again after disableLogToFile.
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

public class TestLogger
{

	/**
	 * The one shared instance returned by getInstance, created when the class loads.
	 */
	private static final TestLogger INSTANCE = new TestLogger();

	TestLogger()
	{
		super();
	}

	public static TestLogger getInstance()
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
		// FieldPosition(0) only satisfies the format signature; the position it records is not
		// read.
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
	 * Console output always happens; the file copy is added only while logging is active, and each
	 * line is flushed at once so the file is current if the process ends.
	 */
	public void writeln(String aString)
	{
		System.out.println(aString);
		if (logToFile && out != null)
		{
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
	}
	/**
	 * Same file path as writeln but without the console echo, so nothing is written while file
	 * logging is off.
	 */
	public void writelnToFileOnly(String aString)
	{
		if (logToFile && out != null)
		{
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

	/**
	 * Placeholders are filled in order and each replaces only its first occurrence, so a repeated
	 * %1 keeps its second copy, and a value that itself contains %2 is replaced by the next step.
	 */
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
		// Skips two characters after the match because every placeholder passed in is two long:
		// for "id=%1 ok" with par "7", idx is 3 and the result is "id=7 ok"; with no match the
		// text comes back unchanged.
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

	private boolean logToFile = false;
	private FileWriter out;
	private PrintWriter pw;
	private File f;

	public void enableLogToFile(String aFileName, boolean suppressHeader)
	{
		// While already logging, a second call keeps the current file and ignores the new name.
		if (logToFile && out != null)
		{
			return;
		}
		if (aFileName == null || aFileName.length() < 1) { return; }
		f = new File(aFileName);
		// An existing file is appended to and marked only by a separator line; the header goes
		// only into a newly created file, and only when suppressHeader is false.
		if (f.exists())
		{
			try
			{
				out = new FileWriter(aFileName, true);
				out.write("\r\n");
				out.write("--------------------------------------------------------------------------------\r\n");
				out.flush();
				logToFile = true;
				pw = new PrintWriter(out, true);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				f.createNewFile();
				out = new FileWriter(f);
				logToFile = true;
				pw = new PrintWriter(out, true);
				if (!suppressHeader)
					writeHeader();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Failures are swallowed here, so a header write error leaves file logging enabled.
	 */
	private void writeHeader()
	{
		try
		{
			out.write("****************************************************************\r\n");
			out.write(" PCD Test Tools Log File\r\n");
			out.write("****************************************************************\r\n");
			out.write("\r\n");
			out.flush();
		}
		catch (Exception e)
		{
		}
	}

	public boolean isFileLoggingActive()
	{
		return logToFile;
	}

	/**
	 * Gives the canonical path while active, a fixed marker while inactive, and null only when the
	 * canonical path cannot be resolved.
	 */
	public String getLoggerPath()
	{
		if (logToFile && out != null)
		{
			try
			{
				return f.getCanonicalPath();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			return "<NOT ACTIVE>";
		}
		return null;
	}

	public void disableLogToFile()
	{
		if (!logToFile)
		{
			return;
		}
		if (out != null)
		{
			try
			{
				out.flush();
				out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// out is closed but not cleared; clearing this flag is what stops later writes, and a
		// later enableLogToFile opens a new writer.
		logToFile = false;
	}

	/**
	 * Unlike severe(String), no timestamp is added; the console gets the stack trace on standard
	 * error, the file gets it through pw, and a null t writes only the message.
	 */
	public void severe(String aMessage, Throwable t)
	{
		System.out.println("Error: " + aMessage);
		if (t != null)
		{
			t.printStackTrace();
		}

		if (logToFile && out != null)
		{
			try
			{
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

}
