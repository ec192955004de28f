/*
 * Contract for a pluggable logger: if one is active, each new location binds to it and gets or
 * sets its severity through it, and Trace forwards messages to it whenever one is set.
 */
package com.torberel.portal.pcd.trace;

public interface IPcdLogger {
    
    public void bindSapLocation(ILocation pcdLoc);
    public boolean isSapLoggerActive();
    public void setEffectiveSeverity(ILocation pcdLoc, int pcdSevLevel);
    public int getEffectiveSeverity(ILocation pcdLoc);
	public void message(int severity, ILocation loc, Object message);
	public void message(int severity, ILocation loc, Object message, Throwable e);
    /**
     * Trace calls this only after the location's level check passes, handing over the business
     * message id unchanged.
     */
    public void logMessage(int severity, String sapLogMessageId, ILocation loc, Object message);
}
