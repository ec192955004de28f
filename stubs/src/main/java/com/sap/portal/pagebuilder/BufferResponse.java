package com.sap.portal.pagebuilder;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.PortalComponentContentType;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.resource.IResource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.Cookie;

/**
 * Part of the page builder stand-in: the response an embedded iView renders into, so that the
 * page's layout can place its HTML. Cookies, resources, content type and status go to the page's
 * response.
 */
class BufferResponse implements IPortalComponentResponse {
    private final IPortalComponentResponse page;
    private final StringWriter buffer = new StringWriter();
    private final PrintWriter writer = new PrintWriter(buffer);

    BufferResponse(IPortalComponentResponse page) {
        this.page = page;
    }

    String getContent() {
        writer.flush();
        return buffer.toString();
    }

    public void write(String html) { writer.write(html); }
    public Writer getWriter() { return writer; }

    public void include(IPortalComponentRequest request, IResource resource) {
        if (IResource.JSP.equals(resource.getResourceInformation().getType())) request.dispatchRequest(resource, this);
        else page.include(request, resource);
    }

    public void include(IPortalComponentRequest request, INode node) { request.dispatchRequest(node, this); }
    public void addCookie(Cookie cookie) { page.addCookie(cookie); }
    public void addResource(IResource resource) { page.addResource(resource); }
    public void setContentType(PortalComponentContentType type) { page.setContentType(type); }
    public PortalComponentContentType getContentType() { return page.getContentType(); }
    public void setStatus(int status) { page.setStatus(status); }
    public int getStatus() { return page.getStatus(); }
    public IPortalComponentRequest getRequest() { return page.getRequest(); }
}
