package com.torberel.portal.prt.service.soap.encoding;

import com.torberel.portal.prt.service.soap.ISOAPMessageContext;
import com.torberel.portal.prt.service.soap.exception.SOAPServiceException;
import com.torberel.portal.prt.service.soap.wsdl.ITypes;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;

/**
 * 
 * Description: This is the interface allowing to transform a java object into a xml representation (SOAP Message).
 * This interface is in charge of the whole marshalling process for a service. It means that parsing the SOAP Message
 * as being response by the class defined in the class SchemaResponse.
 * For each java element found in the object it will get interpreted by the serializer to get written in the message.
 * 
 */

public interface SOAPSerializer
{

   	/**
   	 * Export the content of the java object into an XML Element
   	 * @param methodName The name of the SOAP method
   	 * @param paramsClass The class of the object to serialize
   	 * @param rootElement The SOAP envelope of the message
   	 * @param parent The element containing the XML element to serialize
   	 * @param object The object to serialize
   	 * @param name The name of the element to serialize
   	 * @param context Provides information about the current SOAP Service.
	 * @throws SOAPServiceException
	 */
	public void marshall(String methodName,Class paramsClass,SOAPEnvelope rootElement,SOAPElement parent,Object object,String name,ISOAPMessageContext context) throws SOAPServiceException;
		
    
	/**
	 * Writes the schema description associated to the message exported. It contains all structures and
	 * classes being called by this message.
	 * @param types The types receiving the schema
	 * @return true if the schema was written
	 */
	public boolean writeSchema(ITypes types) throws Exception;
	
}
