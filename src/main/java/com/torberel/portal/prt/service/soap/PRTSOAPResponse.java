/*
 * Carries the result of a handled SOAP call from the service to the serializator and then to the
 * connection that writes it. It starts with the first call's response object and class from the
 * message, and setObjectResponse can override them. It also receives the reply message the
 * serializator builds and collects the cookies to send back.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;
import com.torberel.portal.prt.service.soap.element.IPRTSOAPResponse;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.xml.soap.SOAPMessage;

/**
 * The answer to a received SOAP message: the object its call returned, the reply message once
 * built and the cookies the reply sets.
 */
public class PRTSOAPResponse implements IPRTSOAPResponse
{
    private IPRTSOAPMessage mm_message;
    private Object mm_objectResponse;
    private Class mm_typeResponse;
    private Object mm_serviceInstance;
    private SOAPMessage mm_soapMessageResponse;
    private final Vector mm_cookies = new Vector();

    /**
     * The response object is that of the message's first call.
     */
    public PRTSOAPResponse(IPRTSOAPMessage message)
    {
        mm_message = message;
        // Only a PRTSOAPMessage with at least one call supplies an initial response; otherwise
        // both response fields start null.
        if (message instanceof PRTSOAPMessage && !((PRTSOAPMessage) message).getBodyElements().isEmpty()) {
            PRTSOAPMessage.BodyElement call = (PRTSOAPMessage.BodyElement) ((PRTSOAPMessage) message).getBodyElements().get(0);
            mm_objectResponse = call.getResponse();
            mm_typeResponse = call.getResponseClass();
        }
    }

    public void setObjectResponse(Object response)
    {
        mm_objectResponse = response;
        // A null response keeps the earlier type, so a class known from the call stays recorded. A
        // non-null one records its runtime class, e.g. an Integer records Integer.class even when
        // the call declared int.
        mm_typeResponse = response != null ? response.getClass() : mm_typeResponse;
    }

    public Object getObjectResponse()
    {
        return mm_objectResponse;
    }

    public void setMessage(IPRTSOAPMessage message)
    {
        mm_message = message;
    }

    public IPRTSOAPMessage getMessage()
    {
        return mm_message;
    }

    public Class getTypeResponse()
    {
        return mm_typeResponse;
    }

    public Object getServiceInstance()
    {
        return mm_serviceInstance;
    }

    public void setServiceInstance(Object object)
    {
        mm_serviceInstance = object;
    }

    public void setSOAPMessageResponse(SOAPMessage message)
    {
        mm_soapMessageResponse = message;
    }

    public SOAPMessage getSOAPMessageResponse()
    {
        return mm_soapMessageResponse;
    }

    public void addCookie(Cookie cookie)
    {
        mm_cookies.add(cookie);
    }

    public void removeCookie(Cookie cookie)
    {
        mm_cookies.remove(cookie);
    }

    public Enumeration getCookies()
    {
        return mm_cookies.elements();
    }
}
