package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;
import com.torberel.portal.prt.service.soap.exception.PRTFaultFromSOAPMessage;
import com.torberel.portal.prt.service.soap.exception.PRTFaultInternalError;
import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;
import com.torberel.portal.prt.session.IUserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;

/**
 * An outbound SOAP call: posts a method element with the handler's attributes as parameters (in
 * their order) to baseURL + servletURL [+ "/" + service], with the cookies and HTTP headers given,
 * and returns the text of the answer's return value, or throws the fault that comes back (an
 * array value goes as one "item" element a value). As a
 * proxy it calls the portal's generic operation invokeServiceMethod(param0 service, param1
 * method, param2 arguments).
 */
public class PRTSOAPCall implements IPRTSOAPCall, IPRTSOAPProxy
{
	private final MessageFactory mm_factory;
	private final String mm_url;
	private final String mm_authentication;
	private final Map mm_httpHeaders;
	private final List mm_requestCookies = new ArrayList();
	private final List mm_responseCookies = new ArrayList();
	private IPRTSOAPMessage mm_response;

	public PRTSOAPCall(MessageFactory factory, HashMap httpHeaders, String baseURL, String servletURL, String authentication)
	{
		mm_factory = factory;
		mm_httpHeaders = httpHeaders == null ? new HashMap() : httpHeaders;
		mm_url = baseURL + (servletURL == null ? "" : servletURL);
		mm_authentication = authentication;
	}

	public Object invokeMethod(String targetNamespace, XMLAttributeHandler xmlAttrHandler, String methodName)
	{
		return invokeMethod(targetNamespace, xmlAttrHandler, methodName, null, null);
	}

	public Object invokeMethod(String targetNamespace, XMLAttributeHandler xmlAttrHandler)
	{
		return invokeMethod(targetNamespace, xmlAttrHandler, ISOAPParamConstants.NAME_PRTWEBSERVICE);
	}

	public Object invokeMethod(String targetNamespace, XMLAttributeHandler xmlAttrHandler, String methodName,
		IUserContext usercontext, String serviceID)
	{
		SOAPMessage answer;
		try {
			SOAPMessage request = mm_factory.createMessage();
			SOAPEnvelope envelope = request.getSOAPPart().getEnvelope();
			SOAPElement method = request.getSOAPBody().addBodyElement(envelope.createName(methodName, "m", targetNamespace));
			for (Iterator keys = xmlAttrHandler.getKeyOrdered().iterator(); keys.hasNext();) {
				String key = (String) keys.next();
				Object value = xmlAttrHandler.getAttribute(key);
				if (value instanceof SOAPParameter)
					value = ((SOAPParameter) value).getValue();
				addValue(envelope, method.addChildElement(key), value);
			}
			if (mm_authentication != null)
				request.getMimeHeaders().addHeader("Authorization", mm_authentication);
			for (Iterator headers = mm_httpHeaders.entrySet().iterator(); headers.hasNext();) {
				Map.Entry header = (Map.Entry) headers.next();
				request.getMimeHeaders().addHeader((String) header.getKey(), String.valueOf(header.getValue()));
			}
			for (Iterator cookies = mm_requestCookies.iterator(); cookies.hasNext();)
				request.getMimeHeaders().addHeader(ISOAPParamConstants.HEADER_COOKIE, String.valueOf(cookies.next()));
			request.getMimeHeaders().addHeader("SOAPAction", "\"" + targetNamespace + "#" + methodName + "\"");
			request.saveChanges();
			SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
			try {
				answer = connection.call(request, mm_url + (serviceID == null ? "" : "/" + serviceID));
			} finally {
				connection.close();
			}
			String[] cookies = answer.getMimeHeaders().getHeader(ISOAPParamConstants.HEADER_SET_COOKIE);
			for (int i = 0; cookies != null && i < cookies.length; i++)
				mm_responseCookies.add(cookies[i]);
			mm_response = new PRTSOAPMessage(answer, null, null);
		} catch (Exception e) {
			throw new PRTFaultInternalError(this, e);
		}
		SOAPBody body;
		try {
			body = answer.getSOAPBody();
		} catch (Exception e) {
			throw new PRTFaultInternalError(this, e);
		}
		if (body.hasFault())
			throw new PRTFaultFromSOAPMessage(answer);
		SOAPElement returned = firstChild(firstChild(body));
		if (returned == null || "true".equals(returned.getAttributeValue(NIL)))
			return null;
		return returned.getValue();
	}

	static void addValue(SOAPEnvelope envelope, SOAPElement element, Object value) throws Exception
	{
		if (value instanceof Object[])
			for (int i = 0; i < ((Object[]) value).length; i++)
				addValue(envelope, element.addChildElement("item"), ((Object[]) value)[i]);
		else if (value == null)
			element.addAttribute(envelope.createName("nil", ISOAPParamConstants.NSPREFIX_SCHEMA_XSI,
				ISOAPParamConstants.NS_URI_2001_SCHEMA_XSI), "true");
		else
			element.addTextNode(value.toString());
	}

	/** The attribute xsi:nil. */
	static final javax.xml.namespace.QName NIL = new javax.xml.namespace.QName(ISOAPParamConstants.NS_URI_2001_SCHEMA_XSI, "nil");

	static SOAPElement firstChild(SOAPElement parent)
	{
		if (parent == null)
			return null;
		for (Iterator children = parent.getChildElements(); children.hasNext();) {
			Object child = children.next();
			if (child instanceof SOAPElement)
				return (SOAPElement) child;
		}
		return null;
	}

	public void addCookie(Object cookie)
	{
		mm_requestCookies.add(cookie);
	}

	public IPRTSOAPMessage getMessageResponse()
	{
		return mm_response;
	}

	public Object[] getCookiesContainInResponse()
	{
		return mm_responseCookies.toArray();
	}

	public void clearCookies()
	{
		mm_requestCookies.clear();
		mm_responseCookies.clear();
	}

	public Object[] getCookiesContainInRequest()
	{
		return mm_requestCookies.toArray();
	}
}
