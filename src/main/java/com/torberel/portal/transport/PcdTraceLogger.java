/*
 * Logger that sends messages to a shared trace object at one fixed location, mapping each level to
 * a numeric trace level: 4 for debug and fine, 3 for info, 2 for warning and 1 for severe.
 * initTrace must run before any instance is used, since every method dereferences the static trace
 * and would otherwise throw a NullPointerException.
 */
package com.torberel.portal.transport;

import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

public class PcdTraceLogger
	extends Logger
	implements ILogger
{
	/**
	 * Static, so one initTrace call configures every instance, and calling it again redirects all
	 * of them.
	 */
	protected static ITrace trace;
	protected static ILocation traceLocation;

	public static final void initTrace(ITrace aTrace)
	{
		trace = aTrace;
		traceLocation = trace.getLocation("BasicTransport");
	}

	public boolean isInfo()
	{
		return trace.levelIsActive(getInfoSendLevel(), traceLocation);
	}

	public boolean isDebug()
	{
		return trace.levelIsActive(getDebugSendLevel(), traceLocation);
	}

	public boolean isWarning()
	{
		return trace.levelIsActive(getWarningSendLevel(), traceLocation);
	}

	/**
	 * Uses the literal level 1 rather than an overridable send level, so subclasses cannot shift
	 * the severe level.
	 */
	public boolean isSevere()
	{
		return trace.levelIsActive(1, traceLocation);
	}

	public void info(String aMsg)
	{
		trace.message(getInfoSendLevel(), traceLocation, getCompleteMsg(aMsg));
	}

	public void warning(String aMsg)
	{
		trace.message(getWarningSendLevel(), traceLocation, getCompleteMsg(aMsg));
	}

	public void warning(String aMsg, Throwable aThrowable)
	{
		trace.message(getWarningSendLevel(), traceLocation, getCompleteMsg(aMsg), aThrowable);
	}

	public void severe(String aMsg)
	{
		trace.severe(traceLocation, getCompleteMsg(aMsg));
	}

	public void severe(String aMsg, Throwable aThrowable)
	{
		trace.message(1, traceLocation, getCompleteMsg(aMsg), aThrowable);
	}

	public void fine(String aMsg)
	{
		trace.message(getDebugSendLevel(), traceLocation, getCompleteMsg(aMsg));
	}

	public void debug(String aMsg, Throwable aThrowable)
	{
		trace.message(getDebugSendLevel(), traceLocation, getCompleteMsg(aMsg), aThrowable);
	}

	public void throwing(String aMsg, Throwable aThrowable)
	{
		// Unlike fine and debug, the methods throwing, entering and exiting check isDebug first,
		// so no message is built or sent when debug is off.
		if (isDebug())
			trace.message(getDebugSendLevel(), traceLocation, getCompleteMsg(aMsg), aThrowable);
	}

	public void entering(String aMethodName)
	{
		if (isDebug())
			trace.message(getDebugSendLevel(), traceLocation, getCompleteMsg("Entering method ", aMethodName));
	}

	public void exiting(String aMethodName)
	{
		if (isDebug())
			trace.message(getDebugSendLevel(), traceLocation, getCompleteMsg("Exiting method ", aMethodName));
	}

	/**
	 * Subclasses may override these three levels to change where info, warning and debug messages
	 * land.
	 */
	protected int getDebugSendLevel()
	{
		return 4;
	}

	protected int getInfoSendLevel()
	{
		return 3;
	}

	protected int getWarningSendLevel()
	{
		return 2;
	}

}
