/*
 * Parses a SOAP message once, in the constructor, into lookup structures. Header children are
 * keyed by local name. Body calls are kept both by local name and in document order. Multiref
 * elements, those with an id attribute, are handed to the message context. The one object serves
 * as message, envelope and body, so those getters return this. BodyElement decoding relies on the
 * shared context: references in parameters resolve against the multiref values registered here,
 * and child contexts are derived from it.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.decoding.SOAPDeserializer;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPBody;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPBodyElement;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPEnvelope;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPHeader;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;
import com.torberel.portal.prt.service.soap.mapping.SOAPRegistry;
import com.torberel.portal.prt.service.soap.util.QName;
import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;
import com.torberel.portal.prt.service.soap.util.XMLValueExtractor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * A received SOAP message as the SOAP service reads it: its envelope, header and body elements
 * (one a call, multiref values apart), each with its parameters decoded through the SOAPRegistry.
 */
public class PRTSOAPMessage implements IPRTSOAPMessage, IPRTSOAPEnvelope, IPRTSOAPBody
{
    private final SOAPMessage mm_message;
    private final SOAPMessageContext mm_context;
    private final SOAPEnvelope mm_envelope;
    /**
     * Keyed by local name, so two calls with the same name leave only the later one here, while
     * both stay in the ordered list.
     */
    private final Hashtable mm_bodyElements = new Hashtable();
    private final Vector mm_orderedBodyElements = new Vector();
    private final Hashtable mm_headerElements = new Hashtable();
    private final Vector mm_cookies = new Vector();
    /**
     * A header view backed by the same header map; a header that cannot be read is returned as
     * null.
     */
    private final IPRTSOAPHeader mm_header = new IPRTSOAPHeader() {
        public Hashtable getListOfHeaderElements()
        {
            return mm_headerElements;
        }

        public SOAPHeader getHeader()
        {
            try {
                return mm_envelope.getHeader();
            } catch (SOAPException e) {
                return null;
            }
        }
    };

    public PRTSOAPMessage(SOAPMessage message, SOAPMessageContext context) throws SOAPException
    {
        mm_message = message;
        mm_context = context;
        mm_envelope = message.getSOAPPart().getEnvelope();
        context.addNamespaceElementInContext(mm_envelope);
        SOAPHeader header = mm_envelope.getHeader();
        // A message without a header iterates an empty vector instead. Only element children are
        // kept, so text nodes such as whitespace are skipped.
        for (Iterator it = header != null ? header.getChildElements() : new Vector().iterator(); it.hasNext();) {
            Object child = it.next();
            if (child instanceof SOAPElement)
                mm_headerElements.put(((SOAPElement) child).getElementName().getLocalName(), child);
        }
        SOAPBody body = mm_envelope.getBody();
        for (Iterator it = body.getChildElements(); it.hasNext();) {
            Object child = it.next();
            if (!(child instanceof SOAPBodyElement))
                continue;
            SOAPBodyElement element = (SOAPBodyElement) child;
            // An element with a non-empty id attribute is a multiref value, not a call. It is
            // stored in the context for reference resolution in processParams and left out of both
            // body lists.
            if (element.getAttribute(ISOAPParamConstants.ATTR_ID).length() > 0) {
                context.addMultirefValues(element);
            } else if (!body.hasFault()) {
                BodyElement entry = new BodyElement(element);
                mm_bodyElements.put(entry.getName(), entry);
                mm_orderedBodyElements.add(entry);
            }
        }
    }

    /** The body elements in the order of the message. */
    public Vector getBodyElements()
    {
        return mm_orderedBodyElements;
    }

    // IPRTSOAPMessage

    public IPRTSOAPEnvelope getEnveloppe()
    {
        return this;
    }

    public void marshall(SOAPPart part) throws Exception
    {
        // Copies the raw SOAP part content into the given part rather than re-encoding decoded
        // values.
        part.setContent(mm_message.getSOAPPart().getContent());
    }

    public SOAPMessage getSoapMessage()
    {
        return mm_message;
    }

    public IPRTSOAPHeader getPRTSoapHeader()
    {
        return mm_header;
    }

    public ISOAPMessageContext getMessageContext()
    {
        return mm_context;
    }

    public void addCookies(Cookie[] cookies)
    {
        // A null array adds nothing.
        for (int i = 0; cookies != null && i < cookies.length; i++)
            mm_cookies.add(cookies[i]);
    }

    public Cookie[] getCookies()
    {
        return (Cookie[]) mm_cookies.toArray(new Cookie[mm_cookies.size()]);
    }

    // IPRTSOAPEnvelope

    public IPRTSOAPBody getBody()
    {
        return this;
    }

    public String getMainNamespaceURI()
    {
        return mm_envelope.getElementName().getURI();
    }

    public ISOAPMessageContext getMainContext()
    {
        return mm_context;
    }

    public IPRTSOAPHeader getHeader()
    {
        return mm_header;
    }

    public String getSOAPAction()
    {
        return mm_context.getSOAPAction();
    }

    // IPRTSOAPBody

    public Hashtable getListOfBodyElements()
    {
        return mm_bodyElements;
    }

    public IPRTSOAPBodyElement generateEmptyPRTSOAPBodyElementEntry()
    {
        // The entry holds no SOAP element, so only its parameter and response slots are usable.
        return new BodyElement(null);
    }

    /**
     * One call of the body: the method element, its parameters and, once invoked, the response.
     */
    public class BodyElement implements IPRTSOAPBodyElement
    {
        /**
         * Null only for entries made by generateEmptyPRTSOAPBodyElementEntry.
         */
        private final SOAPBodyElement mm_element;
        /**
         * Filled by processParams, keyed by each child's local name in document order.
         */
        private final XMLAttributeHandler mm_parameters = new XMLAttributeHandler();
        private Object mm_response;
        private Class mm_responseClass;

        BodyElement(SOAPBodyElement element)
        {
            mm_element = element;
        }

        public String getName()
        {
            return mm_element.getElementName().getLocalName();
        }

        public String getNamespaceURI()
        {
            return mm_element.getElementName().getURI();
        }

        public SOAPBodyElement getElement()
        {
            return mm_element;
        }

        /**
         * Decodes each child of mainParent by its xsi:type; a child without a type is kept as its
         * element (type null), for the caller to read as the type it expects. False when a typed
         * child has a type the registry does not know.
         */
        public boolean processParams(SOAPElement mainParent, Name paramsContainerElement)
        {
            SOAPRegistry registry = SOAPRegistry.getInstance();
            for (Iterator it = mainParent.getChildElements(); it.hasNext();) {
                Object child = it.next();
                if (!(child instanceof SOAPElement))
                    continue;
                // References are resolved first, so the type and the value come from the
                // referenced multiref element, while the key below still comes from the referring
                // child.
                SOAPElement param = XMLValueExtractor.getSOAPElementFromRef((SOAPElement) child, mm_context);
                ISOAPMessageContext context = mm_context.getChildSOAPMessageContext(mm_context, param);
                QName type = XMLValueExtractor.getQNameForElement(param, context);
                SOAPParameter value = null;
                if (type != null) {
                    // Deserializers are looked up for the 2001 XML Schema namespace; the container
                    // element's local name is passed along as the method name.
                    SOAPDeserializer deserializer = registry.getDeserializer(type, ISOAPParamConstants.NS_URI_2001_SCHEMA_XSD);
                    // A missing deserializer or a null result stops decoding at this child and
                    // returns false; parameters added before it stay in the handler.
                    if (deserializer == null || (value = deserializer.unmarshall(paramsContainerElement.getLocalName(), type, param, context)) == null)
                        return false;
                } else {
                    // For an untyped child the element's qualified name is kept, the Java type is
                    // null and the value is the element itself.
                    value = new SOAPParameter(new QName(param.getElementName().getURI(), param.getElementName().getLocalName()), null, param);
                }
                // Keyed by the referring child's own name, e.g. a child <a href="#id0"/> is stored
                // as "a" even though its value comes from the element with id0.
                mm_parameters.addAttribute(((SOAPElement) child).getElementName().getLocalName(), value);
            }
            return true;
        }

        public void setResponse(Object response, Class classOfResponse)
        {
            mm_response = response;
            mm_responseClass = classOfResponse;
        }

        public Object getResponse()
        {
            return mm_response;
        }

        public Class getResponseClass()
        {
            return mm_responseClass;
        }

        public XMLAttributeHandler getAttributeHandler()
        {
            return mm_parameters;
        }
    }
}
