/*
 * Runs the portal's SOAP endpoint. init prepares SAAJ, the simple type mappings, the fault handler
 * and the logger, then binds a SOAPConnection in the portal registry; destroy unbinds it. call
 * wraps each request with a message context and passes every body element to invoke. invoke
 * decodes the element's parameters, checks the target service for WebEnable, picks the public
 * method whose name, count and converted argument types fit, and writes the result back into the
 * same message. A registered processor whose namespace matches the element may run the method
 * instead. The user and the dispatcher context are held per thread only during a call.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.connection.servlet.IServletConnection;
import com.torberel.portal.prt.dispatcher.IDispatcherContext;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.service.ServiceException;
import com.torberel.portal.prt.service.soap.decoding.SOAPDeserializer;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPResponse;
import com.torberel.portal.prt.service.soap.exception.PRTFault;
import com.torberel.portal.prt.service.soap.exception.PRTFaultDataEnconding;
import com.torberel.portal.prt.service.soap.exception.PRTFaultInternalError;
import com.torberel.portal.prt.service.soap.exception.PRTFaultSecurity;
import com.torberel.portal.prt.service.soap.exception.SoapFaultHandler;
import com.torberel.portal.prt.service.soap.log.ISOAPLogger;
import com.torberel.portal.prt.service.soap.log.SOAPLogger;
import com.torberel.portal.prt.service.soap.mapping.SOAPRegistry;
import com.torberel.portal.prt.service.soap.mapping.SimpleTypeMapping;
import com.torberel.portal.prt.service.soap.processor.IMethodsAuthorizedProcessor;
import com.torberel.portal.prt.service.soap.processor.ISOAPServiceProcessor;
import com.torberel.portal.prt.service.soap.processor.MethodContainer;
import com.torberel.portal.prt.service.soap.security.ISOAPSecurityManager;
import com.torberel.portal.prt.service.soap.security.SOAPUser;
import com.torberel.portal.prt.service.soap.util.CharTypeSolver;
import com.torberel.portal.prt.service.soap.util.IConfigurationSOAPService;
import com.torberel.portal.prt.service.soap.util.QName;
import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;
import com.torberel.portal.prt.session.IUserContext;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.NamingException;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;

/**
 * The portal's SOAP service (KEY): binds the connection "soap", through which portal services whose
 * descriptor sets the service-config property WebEnable=true are called. Each body element of a
 * message calls the service's public method of that name (not one of Object or of the IService
 * life cycle) whose parameter types fit the decoded parameters (rpc) or read them (literal);
 * invokeServiceMethod calls the method param1 of the service param0 with the arguments param2.
 * Its settings are the properties of its descriptor (service profile first, then service config),
 * e.g. debugmode.
 */
public class SOAPService implements ISOAPService, IConfigurationSOAPService, ISOAPParamConstants
{
    private IServiceContext mm_context;
    private MessageFactory mm_msgFactory;
    private SOAPConnection mm_connection;
    private SOAPLogger mm_logger;
    private final PRTSOAPSerializator mm_serializator = new PRTSOAPSerializator();
    /**
     * Processors keyed by the name they were registered under; the lookup at call time matches on
     * namespace, not on this name.
     */
    private final Hashtable mm_processors = new Hashtable();
    /**
     * Set only around a call coming through the connection, so a processor sees that request's
     * dispatcher context on the serving thread; it is null for calls made through the public call
     * methods.
     */
    private final ThreadLocal mm_dispatcherContext = new ThreadLocal();
    private volatile String mm_baseURL;

    public void init(IServiceContext context)
    {
        mm_context = context;
        try {
            // A missing SAAJ implementation makes the service fail to start, before anything is
            // bound.
            mm_msgFactory = MessageFactory.newInstance();
            PRTSOAPElementFactory.initialize(SOAPFactory.newInstance());
        } catch (SOAPException e) {
            throw new ServiceException("no SAAJ implementation", e);
        }
        CharTypeSolver.initCharTypes();
        SimpleTypeMapping.register();
        SoapFaultHandler.constructInstance(this);
        mm_logger = new SOAPLogger(PortalRuntime.getLogger(ISOAPLogger.LOGGER_NAME));
        mm_connection = new SOAPConnection(this, context.getServiceName());
        try {
            PortalRegistry.getInstance().rebind(RUNTIME_CONNECTION, mm_connection);
        } catch (NamingException e) {
            throw new ServiceException("failed to bind " + RUNTIME_CONNECTION, e);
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
            // Ignoring the failure lets the element factory and the logger still be released
            // below.
            PortalRegistry.getInstance().unbind(RUNTIME_CONNECTION);
        } catch (NamingException e) {
            // already gone
        }
        PRTSOAPElementFactory.destroy();
        // Closing the logger drops its collected content and turns it off.
        mm_logger.close();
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
        // For example, application app and service soap give app.soap.
        return mm_context.getApplicationName() + "." + mm_context.getServiceName();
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
        // No user and no SOAP action: the user slot is set to null, and a fresh context gets a
        // null action.
        return call(msg, key, descriptor, null, null);
    }

    /** A call through the connection: service processors get its dispatcher context. */
    IPRTSOAPMessage call(IDispatcherContext dispatcherContext, SOAPMessage msg, String key, IServiceDescriptor descriptor, IUserContext userContext,
        String soapAction)
    {
        // Cleared in the finally block so the thread keeps no request's dispatcher context after
        // the call returns or throws.
        mm_dispatcherContext.set(dispatcherContext);
        try {
            return call(msg, key, descriptor, userContext, soapAction);
        } finally {
            mm_dispatcherContext.set(null);
        }
    }

    public IPRTSOAPMessage call(SOAPMessage msg, String key, IServiceDescriptor descriptor, IUserContext userContext, String soapAction)
    {
        // The user stays set on this thread only until the finally block resets it, including when
        // a fault is thrown.
        SOAPUser.setUser(userContext);
        try {
            // A context already attached to the descriptor is reused with its style; otherwise a
            // new rpc_enc context (null style) is made for this message.
            SOAPMessageContext context = descriptor.getContextRequest() instanceof SOAPMessageContext
                ? (SOAPMessageContext) descriptor.getContextRequest() : new SOAPMessageContext(descriptor, null, soapAction);
            PRTSOAPMessage message = new PRTSOAPMessage(msg, context);
            // Body elements are handled in order, and the first fault stops the rest. The returned
            // message is the same object whose body elements received their responses.
            for (Iterator it = message.getBodyElements().iterator(); it.hasNext();)
                invoke(key, (PRTSOAPMessage.BodyElement) it.next(), context);
            return message;
        } catch (SOAPException e) {
            throw new PRTFaultInternalError("unreadable SOAP message", this, e);
        } finally {
            SOAPUser.setUser(null);
        }
    }

    private void invoke(String key, PRTSOAPMessage.BodyElement call, SOAPMessageContext context)
    {
        // processParams decodes the element's children into the attribute handler; false means a
        // parameter whose type could not be read.
        if (!call.processParams(call.getElement(), call.getElement().getElementName()))
            throw new PRTFaultDataEnconding("unknown parameter type in " + call.getName(), this, new IllegalArgumentException(call.getName()));
        XMLAttributeHandler parameters = call.getAttributeHandler();
        String methodName = call.getName();
        Vector arguments = new Vector();
        // Arguments follow the handler's key order, which matches them to the method's parameter
        // positions.
        for (Iterator it = parameters.getKeyOrdered().iterator(); it.hasNext();)
            arguments.add(parameters.getAttributeValue((String) it.next()));
        // The generic call element names the target service and method in its own parameters and
        // carries the real arguments in an array. Each value becomes an argument typed by its own
        // class, or Object for null, so read later returns it unchanged.
        if (NAME_PRTWEBSERVICE.equals(methodName)) {
            key = (String) read(parameters.getAttributeValue(PARAM_SERVICE), String.class, context);
            methodName = (String) read(parameters.getAttributeValue(PARAM_METHOD), String.class, context);
            Object array = parameters.getAttributeValue(PARAM_ARRAY) != null ? parameters.getAttributeValue(PARAM_ARRAY).getValue() : null;
            arguments.clear();
            for (int i = 0; array != null && i < Array.getLength(array); i++) {
                Object value = Array.get(array, i);
                arguments.add(new SOAPParameter(null, value != null ? value.getClass() : Object.class, value));
            }
        }
        IService service = PortalRuntime.getRuntimeResources().getService(key);
        // Only the value true, in any case, enables the service; a missing property leaves it
        // closed.
        if (!"true".equalsIgnoreCase(service.getContext().getServiceConfig().getProperty(WEB_ENABLE_PROPERTIE)))
            throw new PRTFaultSecurity("the portal service " + key + " is not web enabled", this, new SecurityException(key));
        Method method = null;
        Object[] values = null;
        Method[] methods = service.getClass().getMethods();
        // Stops at the first method, in getMethods order, whose parameter types accept the
        // converted arguments. A method that fits by name and count but not by type is passed
        // over; method may still name it, but values stays null.
        for (int i = 0; values == null && i < methods.length; i++) {
            if (methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == arguments.size() && !isLifecycle(methods[i])) {
                method = methods[i];
                values = convert(method.getParameterTypes(), arguments, context);
            }
        }
        // Reached both when no method has that name and count and when none accepts the argument
        // types.
        if (values == null)
            throw new PRTFaultInternalError("no method " + methodName + " for these " + arguments.size() + " parameters in " + key, this,
                new NoSuchMethodException(methodName));
        // The chosen method and its values go into the context before authorization, so the
        // container is set even when the check below refuses the call.
        MethodContainer container = new MethodContainer();
        container.setMethod(method);
        container.setClassParam(method.getParameterTypes());
        container.setParams(values);
        context.setMethodContainer(container);
        // Looked up per application name; with no processor registered for the service's
        // application, every method passes.
        IMethodsAuthorizedProcessor authorization = SOAPRegistry.getInstance().getMethodsAuthorizedProcessor(service.getContext().getApplicationName());
        if (authorization != null && !authorization.isMethodAuthorized(methodName, service, method.getName(), method.getParameterTypes()))
            throw new PRTFaultSecurity("the method " + methodName + " of " + key + " is not authorized", this, new SecurityException(methodName));
        // Matched on the body element's namespace; without a match the method is called directly
        // by reflection.
        ISOAPServiceProcessor processor = getProcessor(call.getNamespaceURI());
        try {
            Object result = processor != null
                ? processor.invokeWebServiceMethod((IDispatcherContext) mm_dispatcherContext.get(), service, method, method.getParameterTypes(), values)
                : method.invoke(service, values);
            // The declared return type goes along with the result, which may be null.
            call.setResponse(result, method.getReturnType());
        } catch (InvocationTargetException e) {
            // The fault is built from the exception the service method itself threw, not from the
            // reflection wrapper.
            throw PRTFault.makePrtFault(service, e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new PRTFaultInternalError(service, e);
        }
    }

    /**
     * The methods of Object and the life cycle of IService, which the portal calls, are no web
     * methods.
     */
    private static boolean isLifecycle(Method method)
    {
        try {
            // IService.getMethod either finds a public method with the same name and parameter
            // types or throws. So a service's own init(IServiceContext) is excluded, while an
            // init(String) stays callable.
            return method.getDeclaringClass() == Object.class || IService.class.getMethod(method.getName(), method.getParameterTypes()) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The argument values for these parameter types, or null when they don't fit.
     */
    private Object[] convert(Class[] types, Vector arguments, SOAPMessageContext context)
    {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            try {
                values[i] = read((SOAPParameter) arguments.get(i), types[i], context);
            } catch (RuntimeException e) {
                return null;
            }
            // For a primitive parameter, the wrapper class is taken from the default element of a
            // one-element array: int gives Integer through a new int[1], so an Integer value
            // passes the instance check.
            Class type = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
            // Null is accepted for object parameters but rejects the method when the parameter is
            // primitive.
            if (values[i] == null ? types[i].isPrimitive() : !type.isInstance(values[i]))
                return null;
        }
        return values;
    }

    /**
     * The value of a parameter; one without a type (literal) is read as the given type.
     */
    private Object read(SOAPParameter parameter, Class type, SOAPMessageContext context)
    {
        if (parameter == null)
            return null;
        // A value already decoded with its type (rpc encoding), or anything that is not a raw
        // element, is passed through. Only untyped elements from the literal styles are read here,
        // using the parameter's Java type.
        if (parameter.getType() != null || !(parameter.getValue() instanceof SOAPElement))
            return parameter.getValue();
        // The schema type registered for the Java class picks the deserializer; for an int
        // parameter, that is the type registered for int. A class with no XSD mapping cannot be
        // read literally.
        QName qname = SOAPRegistry.getInstance().getElementType(type, NS_URI_2001_SCHEMA_XSD);
        SOAPDeserializer deserializer = qname != null ? SOAPRegistry.getInstance().getDeserializer(qname, NS_URI_2001_SCHEMA_XSD) : null;
        if (deserializer == null)
            throw new PRTFaultDataEnconding("no literal reading of " + type.getName(), this, new IllegalArgumentException(type.getName()));
        SOAPParameter value = deserializer.unmarshall(null, qname, (SOAPElement) parameter.getValue(), context);
        // The deserializer may give no parameter, which reads as null.
        return value != null ? value.getValue() : null;
    }

    private ISOAPServiceProcessor getProcessor(String namespace)
    {
        for (Iterator it = mm_processors.values().iterator(); it.hasNext();) {
            ISOAPServiceProcessor processor = (ISOAPServiceProcessor) it.next();
            // A processor with a null namespace is never chosen; if two share a namespace, the one
            // that wins follows the Hashtable's order.
            if (processor.getNamespace() != null && processor.getNamespace().equals(namespace))
                return processor;
        }
        return null;
    }

    public IPRTSOAPSerializator getSerializator()
    {
        return mm_serializator;
    }

    void setBaseURL(String baseURL)
    {
        mm_baseURL = baseURL;
    }

    /**
     * The scheme, host and port under which the portal was last called (null before its first
     * SOAP request).
     */
    public String getDefaultBaseURL_PRToutside()
    {
        return mm_baseURL;
    }

    public IPRTSOAPProxy getProxyInstance(String baseURL, String servletURL, String authentificationString)
    {
        // Same as getSOAPCallInstance without header parameters.
        return new PRTSOAPCall(this, null, baseURL, servletURL, authentificationString);
    }

    /** No message security (signatures, encryption) is configured. */
    public ISOAPSecurityManager getSecurityManager()
    {
        return null;
    }

    public IPRTSOAPCall getSOAPCallInstance(String baseURL, String servletURL, String authentificationString)
    {
        return new PRTSOAPCall(this, null, baseURL, servletURL, authentificationString);
    }

    public IPRTSOAPCall getSOAPCallInstance(HashMap httpHeaderParams, String baseURL, String servletURL, String authenticationString)
    {
        return new PRTSOAPCall(this, httpHeaderParams, baseURL, servletURL, authenticationString);
    }

    public IConfigurationSOAPService getConfigurationSOAPService()
    {
        return this;
    }

    public ISOAPLogger getlogger()
    {
        return mm_logger;
    }

    public WSDLReader getWSDLReader() throws WSDLException
    {
        // A new factory and reader on each call.
        return WSDLFactory.newInstance().newWSDLReader();
    }

    public WSDLWriter getWSDLWriter() throws WSDLException
    {
        return WSDLFactory.newInstance().newWSDLWriter();
    }

    public ISOAPServiceProcessor registerSOAPServiceProcessor(String name, ISOAPServiceProcessor processor)
    {
        // A second registration under the same name replaces the first.
        mm_processors.put(name, processor);
        return processor;
    }

    public ISOAPServiceProcessor unregisterSOAPServiceProcessor(String name)
    {
        // Returns the removed processor, or null when none was registered under that name.
        return (ISOAPServiceProcessor) mm_processors.remove(name);
    }

    public IPRTSOAPResponse getNewSOAPResponseInstance(IPRTSOAPMessage message)
    {
        return new PRTSOAPResponse(message);
    }

    // IConfigurationSOAPService

    public boolean readPropertieBoolean(String namePropertie) throws Exception
    {
        // Only the text true, in any case, gives true; a missing property gives false.
        return Boolean.valueOf(readPropertie(namePropertie)).booleanValue();
    }

    public String readPropertie(String namePropertie) throws Exception
    {
        String value = mm_context.getServiceProfile().getProperty(namePropertie);
        // The profile value wins, and the config is read only when the profile has no such
        // property.
        return value != null ? value : mm_context.getServiceConfig().getProperty(namePropertie);
    }
}
