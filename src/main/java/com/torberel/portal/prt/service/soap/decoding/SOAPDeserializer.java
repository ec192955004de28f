package com.torberel.portal.prt.service.soap.decoding;

import com.torberel.portal.prt.service.soap.ISOAPMessageContext;
import com.torberel.portal.prt.service.soap.SOAPParameter;
import com.torberel.portal.prt.service.soap.util.QName;

import javax.xml.soap.SOAPElement;

/**
 * 
 * Description: The Interface to deserialize an object received from a SOAP Message into a java 
 * 
 */

public interface SOAPDeserializer
{

	/**
	 * Get an Java object from its SOAP Name
	 * @param methodName The name of the SOAP method
	 * @param qName The Qualified Name of the object to deserialize
	 * @param element The element to unmarshall
	 * @param contextRequest Information shared on the SOAP Service
	 * @return The SOAP parameter built from the element
	 */
	public SOAPParameter unmarshall(
			String methodName, 
			QName qName, 
			SOAPElement element, 
			ISOAPMessageContext contextRequest);
	
}
