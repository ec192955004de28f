package com.torberel.portal.prt.service.soap.element;

import java.util.Hashtable;

import javax.xml.soap.SOAPHeader;

/**
 * 
 * Description: The definition of the SOAP Header of the original SOAP message
 * 
 */

public interface IPRTSOAPHeader
{
	/**
	 * Header elements of the received message, keyed in a table.
	 */
	public Hashtable getListOfHeaderElements();
	
	/**
	 * The underlying SAAJ header this wrapper was built from.
	 */
	public SOAPHeader getHeader();
}
