/*
 * Sends one SOAP request per invokeMethod call and turns the reply into a Java value. Each
 * overload ends in the five-argument form. That form builds a service descriptor and message
 * context, has the service's serializator build the request and posts it with HttpURLConnection.
 * It then parses the reply through the service's message factory and wraps it in a PRTSOAPMessage,
 * which decodes the first body element. Cookies added by the caller are sent on every later call
 * until cleared. Cookies from Set-Cookie headers accumulate across calls, and the last parsed
 * reply stays available from getMessageResponse.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;
import com.torberel.portal.prt.service.soap.exception.PRTFault;
import com.torberel.portal.prt.service.soap.exception.PRTFaultFromSOAPMessage;
import com.torberel.portal.prt.service.soap.exception.PRTFaultInternalError;
import com.torberel.portal.prt.service.soap.exception.PRTFaultSerializator;
import com.torberel.portal.prt.service.soap.security.SOAPUser;
import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;
import com.torberel.portal.prt.session.IUserContext;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

/**
 * An outgoing SOAP call over HTTP to baseURL + servletURL: the parameters are encoded as the
 * method element's children, the reply's first value is returned and a fault in the reply is
 * thrown as a PRTFault. As a proxy it calls the portal's generic operation invokeServiceMethod
 * (param0 the service key, param1 the method, param2 the arguments).
 */
public class PRTSOAPCall implements IPRTSOAPCall, IPRTSOAPProxy, ISOAPParamConstants
{
    private final ISOAPService mm_service;
    /**
     * Extra HTTP headers sent on every call; a "SOAPAction" entry is also copied into the message
     * context.
     */
    private final HashMap mm_httpHeaders;
    private final String mm_url;
    private final String mm_authentication;
    private final Vector mm_requestCookies = new Vector();
    private final Vector mm_responseCookies = new Vector();
    private IPRTSOAPMessage mm_response;

    public PRTSOAPCall(ISOAPService service, HashMap httpHeaders, String baseURL, String servletURL, String authentication)
    {
        mm_service = service;
        mm_httpHeaders = httpHeaders != null ? httpHeaders : new HashMap();
        // A null part counts as empty, so with a null base URL the servlet URL alone is the
        // endpoint.
        mm_url = (baseURL != null ? baseURL : "") + (servletURL != null ? servletURL : "");
        mm_authentication = authentication;
    }

    public Object invokeMethod(String targetNamespace, XMLAttributeHandler xmlAttrHandler)
    {
        // Without a method name the method element is named NAME_PRTWEBSERVICE.
        return invokeMethod(targetNamespace, xmlAttrHandler, NAME_PRTWEBSERVICE);
    }

    public Object invokeMethod(String targetNamespace, XMLAttributeHandler xmlAttrHandler, String methodName)
    {
        return invokeMethod(targetNamespace, xmlAttrHandler, methodName, null, null);
    }

    /**
     * The user becomes the SOAP user of this thread; the service ID names the service whose types
     * read a fault (by default the URL).
     */
    public Object invokeMethod(String targetNamespace, XMLAttributeHandler xmlAttrHandler, String methodName, IUserContext usercontext,
        String serviceID)
    {
        // A null user context leaves whatever SOAP user the thread already has.
        if (usercontext != null)
            SOAPUser.setUser(usercontext);
        ServiceDescriptor descriptor = new ServiceDescriptor(serviceID != null ? serviceID : mm_url);
        SOAPMessageContext context = new SOAPMessageContext(descriptor, null, (String) mm_httpHeaders.get("SOAPAction"));
        // The descriptor and the context point at each other: the serializator reaches the context
        // through the descriptor while building the request.
        descriptor.setContextRequest(context);
        try {
            SOAPMessage request = mm_service.getSerializator().constructSOAPMessage(mm_service.getMsgFactory(),
                new MessageDescriptor(xmlAttrHandler, methodName, targetNamespace), descriptor);
            HttpURLConnection connection = (HttpURLConnection) new URL(mm_url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The default SOAPAction is an empty quoted string. A "SOAPAction" entry in the header
            // map is applied after it and replaces it.
            connection.setRequestProperty("SOAPAction", "\"\"");
            for (Iterator it = mm_httpHeaders.entrySet().iterator(); it.hasNext();) {
                Map.Entry header = (Map.Entry) it.next();
                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
            // All request cookies are joined into a single Cookie header by cookieHeader.
            if (!mm_requestCookies.isEmpty())
                connection.setRequestProperty(HEADER_COOKIE, cookieHeader());
            if (mm_authentication != null)
                connection.setRequestProperty("Authorization", "Basic " + mm_authentication);
            // The body must be written before getResponseCode, which sends the request and reads
            // the status.
            request.writeTo(connection.getOutputStream());
            int status = connection.getResponseCode();
            // Set-Cookie values are appended as strings to the response cookies. clearCookies does
            // not touch them, so they keep growing from call to call.
            List setCookies = (List) connection.getHeaderFields().get("Set-Cookie");
            if (setCookies != null)
                mm_responseCookies.addAll(setCookies);
            MimeHeaders headers = new MimeHeaders();
            headers.addHeader("Content-Type", connection.getContentType());
            // A status of 400 or above reads the error stream, because a SOAP fault is normally
            // returned with status 500 and its body is still a SOAP message.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            SOAPMessage reply = mm_service.getMsgFactory().createMessage(headers, in);
            in.close();
            if (reply.getSOAPBody().hasFault()) {
                PRTFault fault = new PRTFaultFromSOAPMessage(reply);
                // The fault context is prepared on the client side before the fault is turned into
                // an exception.
                PRTFault.initializePRTFaultContextClientSide(context);
                Object exception = fault.throwException();
                // A fault that rebuilds into a PRTFault is thrown as it is; any other throwable is
                // wrapped by makePrtFault.
                throw exception instanceof PRTFault ? (PRTFault) exception : PRTFault.makePrtFault(this, (Throwable) exception);
            }
            // Parsing the reply stores its multiref values in the context, which lets
            // processParams below resolve references.
            PRTSOAPMessage response = new PRTSOAPMessage(reply, context);
            mm_response = response;
            if (response.getBodyElements().isEmpty())
                return null;
            PRTSOAPMessage.BodyElement element = (PRTSOAPMessage.BodyElement) response.getBodyElements().get(0);
            // Only the first body element is decoded. An xsi:type the registry does not know makes
            // processParams return false, and that is thrown as a serializator fault.
            if (!element.processParams(element.getElement(), element.getElement().getElementName()))
                throw new PRTFaultSerializator("unknown type in the reply " + element.getName(), this, new IllegalArgumentException(element.getName()));
            XMLAttributeHandler values = element.getAttributeHandler();
            if (values.getSize() == 0)
                return null;
            // The first parameter in document order is the return value. An untyped parameter
            // holds its element, so the element's text is returned as a string.
            SOAPParameter value = values.getAttributeValue((String) values.getKeyOrdered().get(0));
            return value.getType() == null ? ((SOAPElement) value.getValue()).getValue() : value.getValue();
        } catch (PRTFault e) {
            throw e;
        } catch (Exception e) {
            throw new PRTFaultInternalError("SOAP call to " + mm_url + " failed: " + e, this, e);
        }
    }

    /**
     * A Cookie becomes name=value and any other object is used by its string form; entries are
     * joined with "; ", e.g. two cookies a=1 and b=2 give "a=1; b=2".
     */
    private String cookieHeader()
    {
        StringBuffer header = new StringBuffer();
        for (Iterator it = mm_requestCookies.iterator(); it.hasNext();) {
            Object cookie = it.next();
            if (header.length() > 0)
                header.append("; ");
            header.append(cookie instanceof Cookie ? ((Cookie) cookie).getName() + "=" + ((Cookie) cookie).getValue() : String.valueOf(cookie));
        }
        return header.toString();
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
    }

    public Object[] getCookiesContainInRequest()
    {
        return mm_requestCookies.toArray();
    }
}
