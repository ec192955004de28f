package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.connection.servlet.IServletConnection;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.logger.Level;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPResponse;
import com.torberel.portal.prt.service.soap.exception.PRTFaultInternalError;
import com.torberel.portal.prt.service.soap.exception.PRTFaultSecurity;
import com.torberel.portal.prt.service.soap.exception.PRTFaultSerializator;
import com.torberel.portal.prt.service.soap.exception.SoapFaultHandler;
import com.torberel.portal.prt.service.soap.log.ISOAPLogger;
import com.torberel.portal.prt.service.soap.processor.ISOAPServiceProcessor;
import com.torberel.portal.prt.service.soap.processor.MethodContainer;
import com.torberel.portal.prt.service.soap.security.ISOAPSecurityManager;
import com.torberel.portal.prt.service.soap.security.SOAPUser;
import com.torberel.portal.prt.service.soap.util.CharTypeSolver;
import com.torberel.portal.prt.service.soap.util.IConfigurationSOAPService;
import com.torberel.portal.prt.service.soap.util.IMessageDescriptor;
import com.torberel.portal.prt.session.IUserContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;

/**
 * The portal's SOAP service (ISOAPService.KEY). It binds the connection "soap", through which a
 * SOAP message reaches the portal service named in the URL, if that service's configuration has
 * WebEnable=true: the body element names the method, its child elements are the arguments in
 * order (text, converted to the parameter's type through a String constructor), and the answer
 * is &lt;methodResponse&gt;&lt;return&gt;value&lt;/return&gt;&lt;/methodResponse&gt; in the method's namespace. A
 * failing call comes back as a SOAP fault (PRTFault through SoapFaultHandler). It also hands out
 * outbound calls (IPRTSOAPCall) and proxies.
 */
public class SOAPService implements ISOAPService
{
	private IServiceContext mm_context;
	private MessageFactory mm_msgFactory;
	private SOAPConnection mm_connection;
	private final Hashtable mm_processors = new Hashtable();
	private ISOAPLogger mm_logger;

	public void init(IServiceContext context)
	{
		mm_context = context;
		try {
			mm_msgFactory = MessageFactory.newInstance();
			PRTSOAPElementFactory.initialize(SOAPFactory.newInstance());
		} catch (SOAPException e) {
			throw new PortalRuntimeException("SOAP message factory not available", e);
		}
		CharTypeSolver.initCharTypes();
		SoapFaultHandler.constructInstance(this);
		mm_logger = new SOAPLogger();
		mm_connection = new SOAPConnection(this);
		try {
			PortalRegistry.getInstance().rebind("/runtime/connections/" + mm_connection.getConnectionName(), mm_connection);
		} catch (NamingException e) {
			throw new PortalRuntimeException("failed to bind the SOAP connection", e);
		}
	}

	public void afterInit()
	{
	}

	public void configure(IServiceConfiguration config)
	{
	}

	public void destroy()
	{
		try {
			PortalRegistry.getInstance().unbind("/runtime/connections/" + mm_connection.getConnectionName());
		} catch (NamingException e) {
			// already gone
		}
	}

	public void release()
	{
	}

	public IServiceContext getContext()
	{
		return mm_context;
	}

	public String getKey()
	{
		return KEY;
	}

	public IServletConnection getConnection()
	{
		return mm_connection;
	}

	public MessageFactory getMsgFactory()
	{
		return mm_msgFactory;
	}

	public IPRTSOAPMessage call(SOAPMessage msg, String key, IServiceDescriptor descriptor)
	{
		return call(msg, key, descriptor, null, null);
	}

	/**
	 * Calls the method the message's body names on the portal service with the key, and returns
	 * the answer or the fault.
	 */
	public IPRTSOAPMessage call(SOAPMessage msg, String key, IServiceDescriptor descriptor, IUserContext userContext,
		String soapAction)
	{
		SOAPMessageContext context = new SOAPMessageContext(descriptor, soapAction, null);
		descriptor.setContextRequest(context);
		IPRTSOAPMessage request = new PRTSOAPMessage(msg, context, soapAction);
		SOAPUser.setUser(userContext);
		try {
			SOAPElement method = PRTSOAPCall.firstChild(msg.getSOAPBody());
			if (method == null)
				throw new PRTFaultSerializator(this, new IllegalArgumentException("the body names no method"));
			context.setTargetNamespaceMethod(method.getElementName().getURI());
			List arguments = new ArrayList();
			for (Iterator children = method.getChildElements(); children.hasNext();) {
				Object child = children.next();
				if (child instanceof SOAPElement)
					arguments.add(child);
			}
			String methodName = method.getElementName().getLocalName();
			if (ISOAPParamConstants.NAME_PRTWEBSERVICE.equals(methodName) && arguments.size() == 3) {
				// the generic operation: service, method, the arguments' container
				key = ((SOAPElement) arguments.get(0)).getValue();
				methodName = ((SOAPElement) arguments.get(1)).getValue();
				SOAPElement container = (SOAPElement) arguments.get(2);
				arguments.clear();
				for (Iterator children = container.getChildElements(); children.hasNext();) {
					Object child = children.next();
					if (child instanceof SOAPElement)
						arguments.add(child);
				}
			}
			IService service = PortalRuntime.getRuntimeResources().getService(key);
			if (!"true".equalsIgnoreCase(service.getContext().getServiceConfig().getProperty(ISOAPParamConstants.WEB_ENABLE_PROPERTIE)))
				throw new PRTFaultSecurity(this, new IllegalAccessException("portal service " + key + " is not web enabled"));
			MethodContainer container = invocation(service, methodName, arguments);
			context.setMethodContainer(container);
			IPRTSOAPResponse response = getNewSOAPResponseInstance(request);
			response.setServiceInstance(service);
			try {
				response.setObjectResponse(container.getMethod().invoke(service, container.getParams()));
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			context.setResponse(true);
			response.setSOAPMessageResponse(getSerializator().constructSOAPMessage(mm_msgFactory, response));
			return new PRTSOAPMessage(response.getSOAPMessageResponse(), context, soapAction);
		} catch (Throwable failure) {
			mm_logger.writeInfo(this, "call of " + key + " failed", failure instanceof Exception ? (Exception) failure
				: new PRTFaultInternalError(this, failure));
			return new PRTSOAPMessage(SoapFaultHandler.getInstance().consumeSOAPPRTMessageFault(failure), context,
				soapAction);
		} finally {
			SOAPUser.setUser(null);
		}
	}

	/**
	 * The public method of the service with that name and number of parameters, with the
	 * arguments converted to its parameter types.
	 */
	private MethodContainer invocation(IService service, String methodName, List arguments)
	{
		Method[] methods = service.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			if (!methods[i].getName().equals(methodName) || types.length != arguments.size())
				continue;
			Object[] values = new Object[types.length];
			for (int p = 0; p < types.length; p++)
				values[p] = value((SOAPElement) arguments.get(p), types[p]);
			MethodContainer container = new MethodContainer();
			container.setMethod(methods[i]);
			container.setClassParam(types);
			container.setParams(values);
			return container;
		}
		throw new PRTFaultSerializator(this, new NoSuchMethodException(service.getClass().getName() + "." + methodName
			+ " with " + arguments.size() + " parameters"));
	}

	private Object value(SOAPElement element, Class type)
	{
		try {
			if ("true".equals(element.getAttributeValue(PRTSOAPCall.NIL)))
				return null;
			String text = element.getValue() == null ? "" : element.getValue();
			if (type == String.class || type == Object.class)
				return text;
			if (type == char.class || type == Character.class)
				return Character.valueOf(text.charAt(0));
			Class wrapper = type == int.class ? Integer.class : type == long.class ? Long.class : type == boolean.class
				? Boolean.class : type == double.class ? Double.class : type == float.class ? Float.class
				: type == short.class ? Short.class : type == byte.class ? Byte.class : type;
			return wrapper.getConstructor(new Class[] {String.class}).newInstance(new Object[] {text});
		} catch (Exception e) {
			throw new PRTFaultSerializator(this, e instanceof InvocationTargetException ? (Exception) e.getCause() : e);
		}
	}

	/**
	 * Builds the answer: &lt;methodResponse&gt;&lt;return&gt; in the method's namespace, with the returned
	 * object's text, empty for void and xsi:nil for null.
	 */
	public IPRTSOAPSerializator getSerializator()
	{
		return new IPRTSOAPSerializator() {
			public SOAPMessage constructSOAPMessage(MessageFactory soapMsgFactory, IPRTSOAPResponse response)
			{
				try {
					ISOAPMessageContext context = response.getMessage().getMessageContext();
					Method method = context.getMethodContainer().getMethod();
					SOAPMessage answer = soapMsgFactory.createMessage();
					SOAPEnvelope envelope = answer.getSOAPPart().getEnvelope();
					SOAPElement element = answer.getSOAPBody().addBodyElement(
						envelope.createName(method.getName() + "Response", "m", context.getTargetNamespaceMethod()));
					if (method.getReturnType() != void.class)
						PRTSOAPCall.addValue(envelope, element.addChildElement("return"), response.getObjectResponse());
					answer.saveChanges();
					return answer;
				} catch (Exception e) {
					throw new PRTFaultSerializator(this, e);
				}
			}

			public SOAPMessage constructSOAPMessage(MessageFactory soapMsgFactory, IMessageDescriptor msgDesc,
				IServiceDescriptor serviceDesc)
			{
				try {
					SOAPMessage message = soapMsgFactory.createMessage();
					SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
					SOAPElement element = message.getSOAPBody().addBodyElement(
						envelope.createName(msgDesc.getNameBodyElements(), "m", msgDesc.getNamespaceURI()));
					for (Iterator keys = msgDesc.getElements().getKeyOrdered().iterator(); keys.hasNext();) {
						String name = (String) keys.next();
						Object value = msgDesc.getElements().getAttribute(name);
						PRTSOAPCall.addValue(envelope, element.addChildElement(name),
							value instanceof SOAPParameter ? ((SOAPParameter) value).getValue() : value);
					}
					message.saveChanges();
					return message;
				} catch (Exception e) {
					throw new PRTFaultSerializator(this, e);
				}
			}
		};
	}

	/**
	 * The portal's address for outside callers: the service's configuration property "baseURL".
	 */
	public String getDefaultBaseURL_PRToutside()
	{
		return mm_context.getServiceConfig().getProperty("baseURL");
	}

	public IPRTSOAPProxy getProxyInstance(String baseURL, String servletURL, String authentificationString)
	{
		return new PRTSOAPCall(mm_msgFactory, null, baseURL, servletURL, authentificationString);
	}

	/**
	 * No message security (signatures, encryption) is set up.
	 */
	public ISOAPSecurityManager getSecurityManager()
	{
		return null;
	}

	public IPRTSOAPCall getSOAPCallInstance(String baseURL, String servletURL, String authentificationString)
	{
		return new PRTSOAPCall(mm_msgFactory, null, baseURL, servletURL, authentificationString);
	}

	public IPRTSOAPCall getSOAPCallInstance(HashMap httpHeaderParams, String baseURL, String servletURL,
		String authenticationString)
	{
		return new PRTSOAPCall(mm_msgFactory, httpHeaderParams, baseURL, servletURL, authenticationString);
	}

	/**
	 * The settings are the service's configuration properties.
	 */
	public IConfigurationSOAPService getConfigurationSOAPService()
	{
		return new IConfigurationSOAPService() {
			public boolean readPropertieBoolean(String namePropertie)
			{
				return "true".equalsIgnoreCase(readPropertie(namePropertie));
			}

			public String readPropertie(String namePropertie)
			{
				return mm_context.getServiceConfig().getProperty(namePropertie);
			}
		};
	}

	public ISOAPLogger getlogger()
	{
		return mm_logger;
	}

	public WSDLReader getWSDLReader() throws WSDLException
	{
		return WSDLFactory.newInstance().newWSDLReader();
	}

	public WSDLWriter getWSDLWriter() throws WSDLException
	{
		return WSDLFactory.newInstance().newWSDLWriter();
	}

	public ISOAPServiceProcessor registerSOAPServiceProcessor(String name, ISOAPServiceProcessor processor)
	{
		return (ISOAPServiceProcessor) mm_processors.put(name, processor);
	}

	public ISOAPServiceProcessor unregisterSOAPServiceProcessor(String name)
	{
		return (ISOAPServiceProcessor) mm_processors.remove(name);
	}

	public IPRTSOAPResponse getNewSOAPResponseInstance(IPRTSOAPMessage message)
	{
		return new PRTSOAPResponse(message);
	}

	/**
	 * The SOAP log: the portal logger "SOAPLogger", and the messages written while it is active.
	 */
	private static class SOAPLogger implements ISOAPLogger
	{
		private final StringBuffer mm_content = new StringBuffer();
		private boolean mm_active = true;

		private void write(String text, Throwable t)
		{
			if (!mm_active)
				return;
			synchronized (mm_content) {
				mm_content.append(text).append('\n');
			}
			ILogger logger = PortalRuntime.getLogger(LOGGER_NAME);
			if (logger != null && t != null)
				logger.log(t, text, Level.INFO);
			else if (logger != null)
				logger.log(text, Level.INFO);
		}

		public void writeInfo(Object anOwner, String aMessage)
		{
			write(anOwner.getClass().getName() + ": " + aMessage, null);
		}

		public void writeInfo(Object anOwner, String aMessage, Exception anExcepctionToLog)
		{
			write(anOwner.getClass().getName() + ": " + aMessage + ": " + anExcepctionToLog, anExcepctionToLog);
		}

		public void writeInfo(Object anOwner, String aMessage, SOAPMessage aMessageToLog)
		{
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			try {
				aMessageToLog.writeTo(out);
			} catch (Exception e) {
				out.reset();
			}
			write(anOwner.getClass().getName() + ": " + aMessage + "\n" + out, null);
		}

		public String getContentLog()
		{
			synchronized (mm_content) {
				return mm_content.toString();
			}
		}

		public boolean isActive()
		{
			return mm_active;
		}

		public void activeLogger(boolean value)
		{
			mm_active = value;
		}

		public void close()
		{
			mm_active = false;
		}

		/** The log is kept in memory and in the portal logger, in no file of its own. */
		public String getPathFile()
		{
			return null;
		}
	}
}
