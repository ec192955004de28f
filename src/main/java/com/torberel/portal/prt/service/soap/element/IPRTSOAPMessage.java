package com.torberel.portal.prt.service.soap.element;

import com.torberel.portal.prt.service.soap.ISOAPMessageContext;

import javax.servlet.http.Cookie;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * 
 * Description: The message associated to the PRT SOAP Service 
 * 
 */

public interface IPRTSOAPMessage
{

	/**
	 * @return The envelope associated with this SOAP message
	 */
	public IPRTSOAPEnvelope getEnveloppe();
	
	/**
	 * This methods must be implemented to export the PRTSOAPMessage to the real SOAP message.
	 * @param part
	 */
	public void marshall(SOAPPart part) throws Exception;
	
	/**
	 * 
	 * @return The raw SOAP message associated to the enveoppe
	 */
	public SOAPMessage getSoapMessage();
	
	/**
	 * 
	 * @return The PRT SOAP Header
	 */
	public IPRTSOAPHeader getPRTSoapHeader();
	
	/**
	 * 
	 * @return the SOAP message context used by the SOAP message.
	 */
	public ISOAPMessageContext getMessageContext();
	
	/**
	 * Adds an array of cookies to the SOAP message.
	 * @param cookies The array of cookies to add.
	 */
	public void addCookies(Cookie[] cookies);
	
	/**
	 * @return Returns the array of cookies inside the SOAP message.
	 */
	public Cookie[] getCookies();
}
