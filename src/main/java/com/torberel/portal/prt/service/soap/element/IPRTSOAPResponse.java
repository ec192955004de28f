package com.torberel.portal.prt.service.soap.element;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.xml.soap.SOAPMessage;

/**
 * Description :Handle the interface of an interface instance of the SOAP Service. 
 */

public interface IPRTSOAPResponse
{
	
	/**
	 * Java object returned by the service call, to be encoded into the reply.
	 */
	public void setObjectResponse(Object response);
	
	
	/**
	 * Returns the object set by setObjectResponse.
	 */
	public Object getObjectResponse();
	
	
	/**
	 * Associates the SOAP message this response answers or is built from.
	 */
	public void setMessage(IPRTSOAPMessage message);
	
	
	/**
	 * Returns the message set by setMessage.
	 */
	public IPRTSOAPMessage getMessage();
	
	
	/**
	 * Class of the response object, used when it cannot be derived from a null response.
	 */
	public Class getTypeResponse();
	
	/**
	 * Return the service instances associated to a SOAP communication. A SOAP service instance is the Java instance to a SOAP service.
	 *
	 */
	public Object getServiceInstance();
	
	/**
	 * Sets the SOAP service instance.
	 */	
	public void setServiceInstance(Object object);
	
	/**
	 * The Raw SOAP messsage associated to the object
	 * @param message The SOAP Message to associate to the Response
	 */
	public void setSOAPMessageResponse(SOAPMessage message);
	
	
	/**
	 * Raw SOAP message to be sent back, as set by setSOAPMessageResponse.
	 */
	public SOAPMessage getSOAPMessageResponse();
	
	/**
	 * Adds a cookie associated to the SOAP Message response created to send back to the 
	 * original SOAP requestor.
	 * @param cookie The cookie to add to the SOAP Message response.
	 */
	public void addCookie(Cookie cookie);
	
	/**
	 * Removes a cookie associated to the SOAP Message response created to send back to the 
	 * original SOAP requestor.
	 * @param cookie The cookie to look for to remove the SOAP Message response.
	 */
	public void removeCookie(Cookie cookie);
	
	/**
	 * 
	 * @return Returns the Enumeration of cookie associated to the IPRTSOAPResponse object.
	 */
	public Enumeration getCookies();
	
}
