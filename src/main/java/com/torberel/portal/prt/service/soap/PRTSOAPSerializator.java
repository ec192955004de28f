/*
 * Builds SOAP messages through a MessageFactory for both directions, sharing one routine for the
 * method element and one for namespace declarations. For a reply it writes one Response element
 * per call of the received message, in order, and marshals each declared non-void result. For a
 * request it writes the method element and marshals each parameter in the handler's order. Both
 * paths take serializers from the SOAPRegistry by Java class and gather prefixes in the message
 * context while marshalling. They then declare those prefixes on the envelope and save the
 * message.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.element.IPRTSOAPResponse;
import com.torberel.portal.prt.service.soap.encoding.SOAPSerializer;
import com.torberel.portal.prt.service.soap.exception.PRTFaultSerializator;
import com.torberel.portal.prt.service.soap.exception.SOAPServiceException;
import com.torberel.portal.prt.service.soap.mapping.SOAPRegistry;
import com.torberel.portal.prt.service.soap.util.IMessageDescriptor;
import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;

import java.util.Enumeration;
import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;

/**
 * Writes SOAP messages: the reply to a received call ("&lt;method&gt;Response" in the namespace of
 * the call, holding the returned value as "response") and the request of an outgoing call.
 */
public class PRTSOAPSerializator implements IPRTSOAPSerializator, ISOAPParamConstants
{
    public SOAPMessage constructSOAPMessage(MessageFactory soapMsgFactory, IPRTSOAPResponse response)
    {
        ISOAPMessageContext context = response.getMessage().getMessageContext();
        try {
            SOAPMessage message = soapMsgFactory.createMessage();
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
            // The cast requires the received message to be a PRTSOAPMessage.
            for (Iterator it = ((PRTSOAPMessage) response.getMessage()).getBodyElements().iterator(); it.hasNext();) {
                PRTSOAPMessage.BodyElement call = (PRTSOAPMessage.BodyElement) it.next();
                SOAPElement element = addBodyElement(envelope, call.getName() + "Response", call.getNamespaceURI(), context);
                // A null or void response class leaves the Response element empty, so a call
                // without a result still gets an answer element.
                if (call.getResponseClass() != null && call.getResponseClass() != void.class)
                    marshall(call.getName(), envelope, element, call.getResponse(), call.getResponseClass(), SOAP_WSDL_RESPONSE_PARAM, context);
            }
            declareNamespaces(envelope, context);
            message.saveChanges();
            // The reply is also stored on the response object for code that reads it later.
            response.setSOAPMessageResponse(message);
            return message;
        } catch (SOAPServiceException e) {
            // A SOAPServiceException escapes as it is; any other exception is wrapped in a
            // serializator fault.
            throw e;
        } catch (Exception e) {
            throw new PRTFaultSerializator(this, e);
        }
    }

    public SOAPMessage constructSOAPMessage(MessageFactory soapMsgFactory, IMessageDescriptor msgDesc, IServiceDescriptor serviceDesc)
    {
        ISOAPMessageContext context = serviceDesc.getContextRequest();
        try {
            SOAPMessage message = soapMsgFactory.createMessage();
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
            SOAPElement element = addBodyElement(envelope, msgDesc.getNameBodyElements(), msgDesc.getNamespaceURI(), context);
            XMLAttributeHandler parameters = msgDesc.getElements();
            for (Iterator it = parameters.getKeyOrdered().iterator(); it.hasNext();) {
                String name = (String) it.next();
                SOAPParameter parameter = parameters.getAttributeValue(name);
                // The declared type wins; without one the value's runtime class is used, which
                // needs a non-null value.
                Class type = parameter.getType() != null ? parameter.getType() : parameter.getValue().getClass();
                marshall(msgDesc.getNameBodyElements(), envelope, element, parameter.getValue(), type, name, context);
            }
            declareNamespaces(envelope, context);
            message.saveChanges();
            return message;
        } catch (SOAPServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new PRTFaultSerializator(this, e);
        }
    }

    /**
     * The method element; in document style its parameters are qualified by its namespace.
     */
    private SOAPElement addBodyElement(SOAPEnvelope envelope, String name, String namespace, ISOAPMessageContext context) throws Exception
    {
        // A null or empty namespace gives an unqualified element and no target namespace for its
        // parameters.
        boolean qualified = namespace != null && namespace.length() > 0;
        SOAPElement element = envelope.getBody().addBodyElement(qualified
            ? envelope.createName(name, context.getPrefixForNamespace(namespace, true), namespace) : envelope.createName(name));
        if (context.getEncodingStyle() != null)
            element.setEncodingStyle(context.getEncodingStyle());
        // Reset for every element, so marshalling one call's parameters never sees the namespace
        // of the previous call; outside document style it is cleared to null.
        context.setTargetNamespaceMethod(context.isDocumentStyleEncoding() && qualified ? namespace : null);
        return element;
    }

    private void marshall(String method, SOAPEnvelope envelope, SOAPElement parent, Object value, Class type, String name, ISOAPMessageContext context)
    {
        // The serializer is chosen by the value's runtime class when there is a value, and by the
        // declared type only for null. For example, a String declared as Object uses the String
        // serializer, while the declared type still goes to marshall.
        SOAPSerializer serializer = SOAPRegistry.getInstance().getSerializer(value != null ? value.getClass() : type, NS_URI_2001_SCHEMA_XSD);
        if (serializer == null)
            throw new PRTFaultSerializator("no serializer for " + type.getName(), this, new IllegalArgumentException(type.getName()));
        serializer.marshall(method, type, envelope, parent, value, name, context);
    }

    private void declareNamespaces(SOAPEnvelope envelope, ISOAPMessageContext context) throws Exception
    {
        for (Enumeration e = context.getPrefixes(); e.hasMoreElements();) {
            String prefix = (String) e.nextElement();
            // The empty default prefix is skipped, and prefixes the envelope already declares are
            // not added again.
            if (prefix.length() > 0 && envelope.getNamespaceURI(prefix) == null)
                envelope.addNamespaceDeclaration(prefix, context.getNamespaceFromPrefix(prefix));
        }
    }
}
