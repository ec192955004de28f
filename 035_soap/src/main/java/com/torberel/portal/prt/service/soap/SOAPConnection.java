package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.dispatcher.IDispatcherContext;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

/**
 * The portal connection "soap": a SOAP message posted to /servlet/prt/soap/&lt;service key&gt; is
 * handed to the SOAP service for that portal service, and its answer, or the fault, is written
 * back (a fault with status 500).
 */
public class SOAPConnection implements ISOAPConnection
{
	private final ISOAPService mm_service;

	public SOAPConnection(ISOAPService service)
	{
		mm_service = service;
	}

	public MessageFactory getMsgFactory()
	{
		return mm_service.getMsgFactory();
	}

	public String getConnectionName()
	{
		return "soap";
	}

	public boolean acceptRequest(IDispatcherContext mycontext)
	{
		return "POST".equals(mycontext.getServletRequest().getMethod());
	}

	public void handleRequest(IDispatcherContext context) throws Exception
	{
		HttpServletRequest request = context.getServletRequest();
		HttpServletResponse response = context.getServletResponse();
		if (!acceptRequest(context)) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "SOAP messages are posted");
			return;
		}
		MimeHeaders headers = new MimeHeaders();
		for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			StringTokenizer values = new StringTokenizer(request.getHeader(name), ",");
			while (values.hasMoreTokens())
				headers.addHeader(name, values.nextToken().trim());
		}
		SOAPMessage message = getMsgFactory().createMessage(headers, request.getInputStream());
		String key = context.getConnectionPathInfo().startsWith("/") ? context.getConnectionPathInfo().substring(1)
			: context.getConnectionPathInfo();
		String soapAction = request.getHeader("SOAPAction");
		IPRTSOAPMessage answer = mm_service.call(message, key, new ServiceDescriptor(key), null, soapAction);
		SOAPMessage out = answer.getSoapMessage();
		response.setStatus(out.getSOAPBody().hasFault() ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR
			: HttpServletResponse.SC_OK);
		response.setContentType("text/xml; charset=utf-8");
		OutputStream stream = response.getOutputStream();
		out.writeTo(stream);
		stream.flush();
	}
}
