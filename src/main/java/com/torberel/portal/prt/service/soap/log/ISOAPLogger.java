/*
 * Contract for a SOAP logger that writes info entries, optionally with an exception or a SOAP
 * message, can be switched on or off, and exposes its logged content and file path.
 */
package com.torberel.portal.prt.service.soap.log;

import javax.xml.soap.SOAPMessage;

public interface ISOAPLogger {

	public static final String LOGGER_NAME = "SOAPLogger";

	public void writeInfo(Object anOwner, String aMessage);

	public void writeInfo(Object anOwner, String aMessage, Exception anExcepctionToLog);

	public void writeInfo(Object anOwner, String aMessage, SOAPMessage aMessageToLog);

	public String getContentLog();

	public boolean isActive();

	public void activeLogger(boolean value);

	public void close();
	
	public String getPathFile();
	
}
