package com.torberel.portal.prt.service.soap.element;

import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;

/**
 * 
 * Description: Corresponds to every information being contains in one of the elements included in the SOAP Body
 * 
 */

public interface IPRTSOAPBodyElement
{

	/**
	 * @return The name of the Web Service to get called
	 */
	public String getName();
	/**
	 * @return The URI for the Web Service 
	 */
	public String getNamespaceURI();
	/**
	 * Transforms the parameters contain in the list of elements into a list of parameters
	 * @return if the transformation was successful or not.
	 */
	public boolean processParams(SOAPElement mainParent,Name paramsContainerElement);
	/**
	 * @param response The response retreive on the object returns by the call. For an array it will be in fact an array oif objects
	 * @param classOfResponse The class of the response retreived
	 */
	public void setResponse(Object response,Class classOfResponse);
	
	/**
	 * @return An object used to process all XML Generic attributes defined on the current SOAP Element
	 */
	public XMLAttributeHandler getAttributeHandler();
}
