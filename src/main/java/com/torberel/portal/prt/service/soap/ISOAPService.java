package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.connection.servlet.IServletConnection;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPResponse;
import com.torberel.portal.prt.service.soap.log.ISOAPLogger;
import com.torberel.portal.prt.service.soap.processor.ISOAPServiceProcessor;
import com.torberel.portal.prt.service.soap.security.ISOAPSecurityManager;
import com.torberel.portal.prt.service.soap.util.IConfigurationSOAPService;
import com.torberel.portal.prt.session.IUserContext;

import java.util.HashMap;

import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

/**
 * Title: iSOAPService
 * Description: Allows to mange and configure everything related to the SOAP service 
 * 
 */

public interface ISOAPService extends IService
{
	/**
	 * Registry key under which this service is looked up; changing it breaks every caller that
	 * resolves the service by this string.
	 */
	public final static String KEY = "com.sap.portal.runtime.application.soap.soap"; 

	
	/**
	 * Returns the servlet connection the service uses to receive SOAP requests.
	 */
	public IServletConnection getConnection();
		
	/**
	 * Factory for creating raw SAAJ SOAP messages built by this service.
	 */
	public MessageFactory getMsgFactory();	
	
	/**
	 * Dispatches a SOAP message to the service identified by key, using the descriptor for its
	 * name, type registry and request context.
	 */
	public IPRTSOAPMessage call(SOAPMessage msg, String key, IServiceDescriptor descriptor);
	
	/**
	 * Same dispatch, carrying an explicit user context and the SOAP action from the HTTP request
	 * instead of leaving them unset.
	 */
	public IPRTSOAPMessage call(SOAPMessage msg,String key,IServiceDescriptor descriptor,IUserContext userContext,String soapAction);
	
	/**
	 * Serializer used to convert between Java objects and SOAP message content.
	 */
	public IPRTSOAPSerializator getSerializator();
	
	/**
	 * This the SOAP function allowing to get the base URL of PRT (HostName + Port)
	 * @return The Baseurl corresponding to the host name and the port number of PRT
	 */
	public String getDefaultBaseURL_PRToutside();
	
	/**
	 * Return an instance of the object allowing to make a SOAP call to an external SOAP serv
	 * @param baseURL The base URL containing the host name and the port number
	 * @param servletURL The url of the servlet to get accessed
	 * @param authentificationString The string used to get access to the remote Service in case
	 * if authentification is needed
	 * @return An instance of an IPRTSOAPProxy or null if an error occurred.
	 */
	public IPRTSOAPProxy getProxyInstance(String baseURL, String servletURL, String authentificationString);
	/**
	 * @return The Security Manager associated to the SOAP Service
	 */
	public ISOAPSecurityManager getSecurityManager();
	/**
	 * @return An instance to the class allowing an external call to a SOAP servlets
	 */
	public IPRTSOAPCall getSOAPCallInstance(String baseURL, String servletURL, String authentificationString);
	/**
	 * Returns an IPRTSOAPCall object with its http-header information set by
	 * httpHeaderParams if contained in the hash table.  
	 * @param httpHeaderParams hash table of http-header parameters (e.g.: SOAPAction, Cookie)
	 * @param baseURL
	 * @param servletURL
	 * @param authenticationString
	 * @return IPRTSOAPCall object
	 */
	public IPRTSOAPCall getSOAPCallInstance(HashMap httpHeaderParams, String baseURL, String servletURL, String authenticationString);
	/**
	 * @return The instance containing the configuration information about the tunn service
	 */
	public IConfigurationSOAPService getConfigurationSOAPService();
	/**
	 * @return Returns an instance of a Logger to log events associated to th SOAP service
	 */
	public ISOAPLogger getlogger();
	/**
	 * @return Returns an instance to the WSDLReader used to read WSDL file.
	 * @throws WSDLException if an instance cannot be found.
	 */
	public WSDLReader getWSDLReader() throws WSDLException;
	/**
	 * @return Retuns an instance to the WSDLWriter used to write WSDL files.
	 * @throws WSDLException if an instance cannot be found.
	 */
	public WSDLWriter getWSDLWriter() throws WSDLException;
	
	/**
	 * Adds a SOAP service processor on top of the current execution of PRT MessageDispatcherServlet.
	 * 
	 * This executes after the creation of the IPRTSOAPMessage object and will be before the decoding of the message and will be after the 
	 * encoding of the SOAP response before generating it.
	 * 
	 * @param name Name of the SOAP service processor to add.
	 * @param processor Processing function.
	 * 
	 * @return return The SOAP service processor registered.
	 */
	public ISOAPServiceProcessor registerSOAPServiceProcessor(String name, ISOAPServiceProcessor processor);
	
	/**
	 * Removes a SOAP service processor from the PRT Message Dispatcher Servlet.
	 * @param name Name of the SOAp service processor to remove.
	 * 
	 * @return The SOAP service processor removed from the SOAP Service or null if it does not exist.
	 */
	public ISOAPServiceProcessor unregisterSOAPServiceProcessor(String name);
	
	/**
	 * Create an instance of IPRTSOAPResponse.
	 * <br>
	 * @param message The soap message of the response message-
	 * @return A SOAP response instance.
	 */
	public IPRTSOAPResponse getNewSOAPResponseInstance(IPRTSOAPMessage message);
}
