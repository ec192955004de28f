package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.element.IPRTSOAPBody;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPBodyElement;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPEnvelope;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPHeader;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * A SOAP message of the SOAP service: the SAAJ message, its context and the cookies that go with
 * it. Its envelope, header and body list the message's elements by local name.
 */
public class PRTSOAPMessage implements IPRTSOAPMessage
{
	private final SOAPMessage mm_message;
	private final ISOAPMessageContext mm_context;
	private final String mm_soapAction;
	private final List mm_cookies = new ArrayList();

	public PRTSOAPMessage(SOAPMessage message, ISOAPMessageContext context, String soapAction)
	{
		mm_message = message;
		mm_context = context;
		mm_soapAction = soapAction;
	}

	public SOAPMessage getSoapMessage()
	{
		return mm_message;
	}

	public ISOAPMessageContext getMessageContext()
	{
		return mm_context;
	}

	/**
	 * Writes this message's envelope into the given part.
	 */
	public void marshall(SOAPPart part) throws Exception
	{
		part.setContent(mm_message.getSOAPPart().getContent());
	}

	public void addCookies(Cookie[] cookies)
	{
		for (int i = 0; cookies != null && i < cookies.length; i++)
			mm_cookies.add(cookies[i]);
	}

	public Cookie[] getCookies()
	{
		return (Cookie[]) mm_cookies.toArray(new Cookie[mm_cookies.size()]);
	}

	private static Hashtable elements(Iterator children)
	{
		Hashtable elements = new Hashtable();
		while (children.hasNext()) {
			Object child = children.next();
			if (child instanceof SOAPElement)
				elements.put(((SOAPElement) child).getElementName().getLocalName(), child);
		}
		return elements;
	}

	public IPRTSOAPHeader getPRTSoapHeader()
	{
		return new IPRTSOAPHeader() {
			public Hashtable getListOfHeaderElements() {
				SOAPHeader header = getHeader();
				return header == null ? new Hashtable() : elements(header.getChildElements());
			}

			public SOAPHeader getHeader() {
				try {
					return mm_message.getSOAPHeader();
				} catch (SOAPException e) {
					return null;
				}
			}
		};
	}

	public IPRTSOAPEnvelope getEnveloppe()
	{
		return new IPRTSOAPEnvelope() {
			public IPRTSOAPBody getBody() {
				return new IPRTSOAPBody() {
					public Hashtable getListOfBodyElements() {
						try {
							return elements(mm_message.getSOAPBody().getChildElements());
						} catch (SOAPException e) {
							return new Hashtable();
						}
					}

					public String getMainNamespaceURI() {
						return getEnveloppe().getMainNamespaceURI();
					}

					public IPRTSOAPBodyElement generateEmptyPRTSOAPBodyElementEntry() {
						throw new UnsupportedOperationException("body elements are built with SAAJ");
					}
				};
			}

			public String getMainNamespaceURI() {
				try {
					Iterator children = mm_message.getSOAPBody().getChildElements();
					while (children.hasNext()) {
						Object child = children.next();
						if (child instanceof SOAPElement)
							return ((SOAPElement) child).getElementName().getURI();
					}
				} catch (SOAPException e) {
					// no body
				}
				return null;
			}

			public ISOAPMessageContext getMainContext() {
				return mm_context;
			}

			public IPRTSOAPHeader getHeader() {
				return getPRTSoapHeader();
			}

			public String getSOAPAction() {
				return mm_soapAction;
			}
		};
	}
}
