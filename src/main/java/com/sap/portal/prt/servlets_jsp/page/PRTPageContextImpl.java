/*
 * Adapts a JSP page context to the portal runtime. initialize stores the portal component request
 * and JSP response, gives the engine's base context a placeholder servlet, and publishes the
 * request, the response and the node-mode component context as page attributes. Application-scope
 * attributes then live in the component context for the request node's mode, and session-scope
 * ones in the component session when one exists; all other scopes stay with the base class.
 * Includes and forwards are resolved to portal components or JSP resources and written through the
 * stored JSP response. initialize must run before any attribute or include call, and release
 * clears both fields.
 */
package com.sap.portal.prt.servlets_jsp.page;

import com.sap.engine.services.servlets_jsp.lib.jspruntime.PageContextImpl;
import com.sap.portal.prt.servlets_jsp.JSPResponse;
import com.sap.portal.prt.servlets_jsp.JSPResponseProvider;
import com.sap.portal.prt.servlets_jsp.PortalComponentRequestProvider;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentSession;
import com.torberel.portal.prt.component.PortalComponentException;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.resource.IResource;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.PageContext;

public class PRTPageContextImpl extends PageContextImpl
{
    /**
     * Set by initialize and cleared by release. Every scope override and include reads it, so
     * those calls need a context that has been initialized and not yet released.
     */
    private transient IPortalComponentRequest componentRequest = null;
    private transient JSPResponse jspResponse = null;


    public void initialize(PortalComponentRequestProvider request,
                    JSPResponseProvider response,
                    String errorPageURL,
                    boolean needsSession,
                    int bufferSize,
                    boolean autoflush)
        throws IOException, IllegalStateException, IllegalArgumentException
    {
        componentRequest = request.getComponentRequest();
        jspResponse = response.getJSPResponse();

        // The base initialize needs a Servlet. This one does nothing except return the component
        // request's servlet config, and it reads the field at call time.
        Servlet dummyServlet = new Servlet() {
            public void init(ServletConfig servletConfig) throws ServletException {}
            public ServletConfig getServletConfig() {
                return componentRequest.getServletConfig();
            }
            public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {}
            public String getServletInfo() {return null;}
            public void destroy() {}
        };

        // The request and response providers are passed on as the servlet request and response.
        // The page attributes below are set after this base setup, so they replace any values it
        // put under the same names.
        initialize(dummyServlet, request, response,  errorPageURL, needsSession, bufferSize, autoflush);

        setAttribute("javax.servlet.jsp.jspRequest", componentRequest);
        setAttribute("javax.servlet.jsp.jspResponse", jspResponse);
        // PageContext.PAGE is the page-object key, so the page object a JSP sees is the component
        // context for the node's current mode, not the servlet.
        setAttribute(PageContext.PAGE, componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()));
    }


    public void release()
    {
        super.release();
        componentRequest = null;
        jspResponse = null;
    }


    /**
     * Application scope maps to the node-mode component context. Session scope maps to the
     * component session, falling back to the base storage when the request has no session.
     */
    public void setAttribute(String name, Object attribute, int scope)
    {
        if (scope == PageContext.APPLICATION_SCOPE) {
            componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).putValue(name, attribute);
        } else if (scope == PageContext.SESSION_SCOPE) {
            IPortalComponentSession session = componentRequest.getComponentSession();

            if (session == null)
                super.setAttribute(name, attribute, scope);
            else
                session.putValue(name, attribute);
        } else {
            super.setAttribute(name, attribute, scope);
        }
    }

    public Object getAttribute(String name, int scope)
    {
        if (scope == PageContext.APPLICATION_SCOPE) {
            return componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).getValue(name);
        } else if (scope == PageContext.SESSION_SCOPE) {
            IPortalComponentSession session = componentRequest.getComponentSession();

            if (session == null)
                return super.getAttribute(name, scope);
            else
                return session.getValue(name);
        } else {
            return super.getAttribute(name, scope);
        }
    }

    public void removeAttribute(String name, int scope)
    {
        if (scope == PageContext.APPLICATION_SCOPE) {
            componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).removeValue(name);
        } else if (scope == PageContext.SESSION_SCOPE) {
            IPortalComponentSession session = componentRequest.getComponentSession();

            if (session == null)
                super.removeAttribute(name, scope);
            else
                session.removeValue(name);
        } else {
            super.removeAttribute(name, scope);
        }
    }


    public int getAttributesScope(String name)
    {
        int superResult = super.getAttributesScope(name);

        // The base class returns 0 when the name is in none of its scopes; only then are the
        // portal stores checked. The component context is checked before the session, so a name
        // held in both reports APPLICATION_SCOPE.
        if (superResult == 0 &&
            componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).getValue(name) != null)
            return PageContext.APPLICATION_SCOPE;

        else if (superResult == 0 &&
                 componentRequest.getComponentSession() != null &&
                 componentRequest.getComponentSession().getValue(name) != null)
            return PageContext.SESSION_SCOPE;

        else
            return superResult;
    }


    public Enumeration getAttributeNamesInScope(int scope)
    {
        // Only application scope is redirected, to the names held by the node-mode component
        // context.
        if (scope != PageContext.APPLICATION_SCOPE)
            return super.getAttributeNamesInScope(scope);
        else
            return componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).getAttributeNames();
    }


    public Object findAttribute(String name)
    {
        // Lookup order is the base scopes first, then the node-mode component context, then the
        // component session. The first non-null value wins, and null means the name was found
        // nowhere.
        Object superResult = super.findAttribute(name);

        if (superResult == null)
        {
            superResult = componentRequest.getComponentContext(componentRequest.getNode().getNodeMode()).getValue(name);

            if (superResult == null)
            {
                IPortalComponentSession session = componentRequest.getComponentSession();
                if (session != null)
                    superResult= session.getValue(name);
            }
        }

        return superResult;
    }

    /**
     *  Includes the given resource, marking the request as an in-out include
     *  and optionally flushing the current output first.
     */
    public void include(String relativeUrl, boolean flush) throws ServletException, IOException
    {
        // Both flags are on the request only for the length of the nested include and are removed
        // afterwards in reverse order.
        getRequest().setAttribute("com.sap.engine.internal.jsp.includeInOut", "true");
        getRequest().setAttribute("com.sap.engine.internal.jsp.include.flush", new Boolean(flush));

        // Flushing first sends output already written ahead of the included content.
        if (flush) getOut().flush();

        this.include(relativeUrl);

        getRequest().removeAttribute("com.sap.engine.internal.jsp.include.flush");
        getRequest().removeAttribute("com.sap.engine.internal.jsp.includeInOut");
    }

    public void forward(String relativeUrl) throws ServletException, IOException
    {
        // Discards output still buffered, then includes the target in this same response instead
        // of dispatching elsewhere.
        getOut().clearBuffer();
        include(relativeUrl);
    }


    public void include(String relativeUrl) throws ServletException, IOException
    {
        String page = relativeUrl;


        // Four forms are accepted and checked in this order: a component reference, a component
        // resource, an absolute JSP path, and a path relative to the current JSP.
        if (page.startsWith("prt:component:"))
        {
            // 14 is the length of the "prt:component:" prefix. For example, "prt:component:news"
            // leaves "news", which names both the component context and the new component node
            // created under the portal node.
            page = page.substring(14, page.length());
            INode myNode = componentRequest.getNode();
            IPortalComponentContext componentContext = componentRequest.getComponentContext(page);

            jspResponse.include(componentRequest, myNode.getPortalNode().createComponentNode(page, componentContext));
        }
        else
            if (page.startsWith("prt:componentres:"))
            {
                String tmpstr = relativeUrl.substring("prt:componentres:".length());

                // The first comma separates the component name from the resource path. For
                // example, "prt:componentres:app.comp,pages/x.jsp" gives component "app.comp" and
                // path "pages/x.jsp"; with no comma the include fails.
                int idxJspFile = tmpstr.indexOf(",");
                if (idxJspFile == -1)
                    throw new PortalComponentException("Invalid include component resource : " + relativeUrl);

                String componentName = tmpstr.substring(0, idxJspFile);
                String pathFileToInclude = tmpstr.substring(idxJspFile+1);

                IResource resource = componentRequest.getResource(componentName, "jsp", pathFileToInclude);

                jspResponse.include(componentRequest, resource);
            }
            else
            if (page.startsWith("/"))
            {
                // Absolute paths are looked up as jsp resources of the current component, with the
                // leading slash kept.
                IResource resource = componentRequest.getResource("jsp", page);

                jspResponse.include(componentRequest, resource);
            }
            else
            {
                // Relative paths need the name of the JSP now being rendered, stored in the
                // component context under "prt.currentJspName"; without it the include fails.
                String currentJspFileName = (String)componentRequest.getComponentContext().getValue("prt.currentJspName");
                if (currentJspFileName == null)
                    throw new PortalComponentException("Invalid include component resource : " + page + ". Missing current jsp file.");

                File parent = new File(currentJspFileName).getParentFile();
                // For current JSP "pages/main.jsp" and page "part.jsp" this gives
                // "pages/part.jsp". A current name with no directory leaves "part.jsp" unchanged.
                String fileToinclude = (parent == null) ? page : parent.getPath() + "/" + page;

                IResource resource = componentRequest.getResource("jsp", fileToinclude);

                jspResponse.include(componentRequest, resource);
            }
    }
}
