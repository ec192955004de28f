/*
 * Adapts the connection's portal response to the component API. Cookies, content type and written
 * text go straight to the portal response, while the status code stays in this object. Including a
 * resource picks a path by its type: JSP resources run through the component request with this
 * object as the response, and any other type goes to the portal response.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.PortalComponentContentType;
import com.torberel.portal.prt.component.PortalComponentException;
import com.torberel.portal.prt.connection.IPortalResponse;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.resource.IResource;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.Cookie;

/**
 * The response as a component sees it: writes into the portal response of the connection.
 */
public class ComponentResponse implements IPortalComponentResponse
{
    private final IPortalResponse mm_portalResponse;
    private final IPortalComponentRequest mm_request;
    /**
     * Starts at OK; setStatus only replaces this field and does not pass the code to the portal
     * response.
     */
    private int mm_status = OK;

    ComponentResponse(IPortalResponse portalResponse, IPortalComponentRequest request)
    {
        mm_portalResponse = portalResponse;
        mm_request = request;
    }

    public void addCookie(Cookie cookie)
    {
        mm_portalResponse.addCookie(cookie);
    }

    public void addResource(IResource resource)
    {
        // Uses the request this response was built for, while the two-argument include lets a
        // caller pass another request.
        mm_portalResponse.include(mm_request, resource);
    }

    public void write(String htmlText)
    {
        try {
            getWriter().write(htmlText);
        } catch (IOException e) {
            // Turns the checked IOException into the unchecked component exception, so callers of
            // write need no throws clause.
            throw new PortalComponentException(e);
        }
    }

    public Writer getWriter()
    {
        return mm_portalResponse.getWriter();
    }

    public void include(IPortalComponentRequest componentRequest, IResource resource)
    {
        // Only the exact type "jsp" is dispatched this way, so its output comes back through this
        // response's writer.
        if ("jsp".equals(resource.getResourceInformation().getType()))
            componentRequest.dispatchRequest(resource, this);
        else
            mm_portalResponse.include(componentRequest, resource);
    }

    public void include(IPortalComponentRequest componentRequest, INode node)
    {
        componentRequest.dispatchRequest(node, this);
    }

    public void setContentType(PortalComponentContentType contentType)
    {
        mm_portalResponse.setContentType(contentType.toString());
    }

    public PortalComponentContentType getContentType()
    {
        PortalComponentContentType type = PortalComponentContentType.parse(mm_portalResponse.getContentType());
        // A raw string that does not parse is still wrapped as it is rather than returned as null.
        return type != null ? type : new PortalComponentContentType(mm_portalResponse.getContentType());
    }

    public void setStatus(int statusCode)
    {
        mm_status = statusCode;
    }

    public int getStatus()
    {
        return mm_status;
    }

    public IPortalComponentRequest getRequest()
    {
        return mm_request;
    }
}
