package com.torberel.portal.prt.service.soap.element;

import java.util.Hashtable;

/**
 * 
 * Description: The Interface for the SOAPBody of the SOAP message
 * 
 */

public interface IPRTSOAPBody
{
	/**
	 * @return The elements of the body of the SOAP Message received
	 */
	public Hashtable getListOfBodyElements();
	/**
	 * @return The Main namespaceURI associated to the element Body
	 */
	public String getMainNamespaceURI();
	/**
	 * @return Generates a PRTSOAPBodyEntry to store the Body Element retreived
	 */
	public IPRTSOAPBodyElement generateEmptyPRTSOAPBodyElementEntry();
}
