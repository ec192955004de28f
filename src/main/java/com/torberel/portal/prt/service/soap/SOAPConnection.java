/*
 * Handles one dispatched SOAP request from start to finish. It checks the method and path, records
 * the server's base URL on the SOAP service, and builds a service descriptor and message context
 * from the path, the style parameter and the SOAPAction header. It then parses the body with all
 * HTTP headers, gets the logged-in user from the registry's Authenticator and lets the service run
 * the call. The service wraps the call in a response, the serializator writes it and the
 * response's cookies go onto the HTTP reply. Both the request and the reply are logged through the
 * service's logger.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.connection.IConnectionAuthenticator;
import com.torberel.portal.prt.dispatcher.IDispatcherContext;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPResponse;
import com.torberel.portal.prt.service.soap.exception.SoapFaultHandler;
import com.torberel.portal.prt.session.IUserContext;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

/**
 * The portal connection "soap": a POST of a SOAP message to /servlet/prt/soap/&lt;service key&gt;
 * (optionally ?style=rpc_enc|rpc_lit|doc_lit) is handed to the SOAP service for that portal
 * service, as the user the portal's Authenticator gives; the reply is the SOAP response, or a SOAP
 * fault with status 500.
 */
public class SOAPConnection implements ISOAPConnection, ISOAPParamConstants
{
    private final SOAPService mm_service;
    private final String mm_name;

    public SOAPConnection(SOAPService service, String name)
    {
        mm_service = service;
        mm_name = name;
    }

    public void handleRequest(IDispatcherContext context) throws Exception
    {
        HttpServletRequest request = context.getServletRequest();
        HttpServletResponse response = context.getServletResponse();
        // A rejected request gets status 400 and no SOAP body.
        if (!acceptRequest(context)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "a SOAP request is a POST to " + context.getConnectionPath() + "/<service key>");
            return;
        }
        // The base URL comes from the current request and is set on the shared service each time,
        // so it reflects the last request handled.
        mm_service.setBaseURL(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort());
        // acceptRequest ensures at least two characters, so dropping the leading slash leaves a
        // non-empty key, e.g. "/myService" gives "myService".
        String key = context.getConnectionPathInfo().substring(1);
        String soapAction = request.getHeader("SOAPAction");
        ServiceDescriptor descriptor = new ServiceDescriptor(key);
        descriptor.setContextRequest(new SOAPMessageContext(descriptor, request.getParameter(URL_PARAMETER_STYLE), soapAction));
        SOAPMessage reply;
        try {
            MimeHeaders headers = new MimeHeaders();
            // Every header value, repeated ones included, is passed on so the message factory can
            // read the body's content type.
            for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                for (Enumeration values = request.getHeaders(name); values.hasMoreElements();)
                    headers.addHeader(name, (String) values.nextElement());
            }
            SOAPMessage message = getMsgFactory().createMessage(headers, request.getInputStream());
            mm_service.getlogger().writeInfo(this, "request to " + key, message);
            IUserContext user = ((IConnectionAuthenticator) PortalRegistry.getInstance().lookup("Authenticator")).getLoggedInUser(request, response);
            IPRTSOAPMessage call = mm_service.call(context, message, key, descriptor, user, soapAction);
            call.addCookies(request.getCookies());
            IPRTSOAPResponse answer = mm_service.getNewSOAPResponseInstance(call);
            reply = mm_service.getSerializator().constructSOAPMessage(getMsgFactory(), answer);
            for (Enumeration cookies = answer.getCookies(); cookies.hasMoreElements();)
                response.addCookie((Cookie) cookies.nextElement());
            // The status is set before the body is written, since writing may commit the response.
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            // The fault handler turns the exception into a fault message. When it returns none,
            // the exception is rethrown to the dispatcher's reporter instead of being sent as a
            // SOAP fault.
            reply = SoapFaultHandler.getInstance().consumeSOAPPRTMessageFault(e);
            if (reply == null)
                throw e;
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        mm_service.getlogger().writeInfo(this, "reply from " + key, reply);
        response.setContentType("text/xml; charset=utf-8");
        // Normal and fault replies are written the same way, with an XML content type.
        reply.writeTo(response.getOutputStream());
    }

    public MessageFactory getMsgFactory()
    {
        return mm_service.getMsgFactory();
    }

    public String getConnectionName()
    {
        return mm_name;
    }

    /**
     * A SOAP request is a POST that names a service after the connection.
     */
    public boolean acceptRequest(IDispatcherContext mycontext)
    {
        String path = mycontext.getConnectionPathInfo();
        // The path info must be longer than "/" so that a service key follows, e.g. "/x" passes
        // while "/" or null fails; a GET or any other method is refused.
        return "POST".equals(mycontext.getServletRequest().getMethod()) && path != null && path.length() > 1;
    }
}
