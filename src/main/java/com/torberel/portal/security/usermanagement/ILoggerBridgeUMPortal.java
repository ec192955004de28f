/*
 * Declares a logger that takes a message, a numeric priority and a method name, and reports which
 * levels are enabled.
 */
package com.torberel.portal.security.usermanagement;

public interface ILoggerBridgeUMPortal {

	public void log(String msg, int priority, String method);
	
	public boolean isDebug();
	
	public boolean isError();
	
	public boolean isWarning();
	
	public boolean isInfo();
}
