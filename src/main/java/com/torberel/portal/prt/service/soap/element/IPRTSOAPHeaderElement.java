package com.torberel.portal.prt.service.soap.element;

import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;

/**
 * 
 * Description: Contains the information associated to an Header element 
 * 
 */

public interface IPRTSOAPHeaderElement
{

	/**
	 * @return An handler to the XML attributes associated to this SOAP Header Element
	 */
	public XMLAttributeHandler getAttributeHandler();
	
	/**
	 * @param response The object containing the response object received 
	 * @param classOfResponse The hierarchy of the class of response associated to an object
	 */
	public void setResponse(Object response,Class classOfResponse);
}
