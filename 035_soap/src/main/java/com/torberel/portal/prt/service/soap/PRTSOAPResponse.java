package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPResponse;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.xml.soap.SOAPMessage;

/**
 * The answer to a SOAP request: the request message, the service object called, the object its
 * method returned, the SOAP message built from it and the cookies to send.
 */
public class PRTSOAPResponse implements IPRTSOAPResponse
{
	private IPRTSOAPMessage mm_message;
	private Object mm_response;
	private Object mm_serviceInstance;
	private SOAPMessage mm_soapResponse;
	private final Vector mm_cookies = new Vector();

	public PRTSOAPResponse(IPRTSOAPMessage message)
	{
		mm_message = message;
	}

	public void setObjectResponse(Object response) { mm_response = response; }

	public Object getObjectResponse() { return mm_response; }

	public Class getTypeResponse() { return mm_response == null ? null : mm_response.getClass(); }

	public void setMessage(IPRTSOAPMessage message) { mm_message = message; }

	public IPRTSOAPMessage getMessage() { return mm_message; }

	public Object getServiceInstance() { return mm_serviceInstance; }

	public void setServiceInstance(Object object) { mm_serviceInstance = object; }

	public void setSOAPMessageResponse(SOAPMessage message) { mm_soapResponse = message; }

	public SOAPMessage getSOAPMessageResponse() { return mm_soapResponse; }

	public void addCookie(Cookie cookie) { mm_cookies.add(cookie); }

	public void removeCookie(Cookie cookie) { mm_cookies.remove(cookie); }

	public Enumeration getCookies() { return mm_cookies.elements(); }
}
