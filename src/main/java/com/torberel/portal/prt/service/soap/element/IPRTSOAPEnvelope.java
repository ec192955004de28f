package com.torberel.portal.prt.service.soap.element;

import com.torberel.portal.prt.service.soap.ISOAPMessageContext;

/**
 * 
 * Description: Represents the SOAP Envelope of the message received
 * 
 */

public interface IPRTSOAPEnvelope
{

	/**
	 * @return the body of the SOAP Message received
	 */
	public IPRTSOAPBody getBody();
	/**
	 * @return The name space of the SOAP message received
	 */
	public String getMainNamespaceURI();
	/**
	 * @return The main context of the SOAP message received
	 */
	public ISOAPMessageContext getMainContext();
	/**
	 * @return The header of the PRTSOAPHeader corresponding to the original SOAP Message
	 */
	public IPRTSOAPHeader getHeader();
	/**
	 * @return The SOAP Action defined in the HTTP Construct of the message received.
	 */
	public String getSOAPAction();
}
