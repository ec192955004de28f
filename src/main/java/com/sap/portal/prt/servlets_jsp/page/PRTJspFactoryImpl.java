package com.sap.portal.prt.servlets_jsp.page;

import com.sap.portal.prt.servlets_jsp.JSPResponseProvider;
import com.sap.portal.prt.servlets_jsp.PortalComponentRequestProvider;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 *
 * <p>JspFactory implementation for the portal JSP runtime. Page contexts are
 * created from a portal component request and a JSP response rather than
 * from a plain servlet request and response.
 */
public class PRTJspFactoryImpl extends JspFactory
{
    /**
     * Not supported for plain servlet requests; always throws an Error.
     *
     *  @param  servlet                     the servlet
     *  @param  request                     the servlet request being processed
     *  @param  response                    the servlet response
     *  @param  errorPageURL                the "error page" URL for the JSP page.
     *  @param  needsSession                whether the JSP page participates in a session.
     *  @param  bufferSize                  the initial buffer size for the JspWriter for "out"
     *  @param  autoflush                   whether the initial JspWriter for the "out" variable
     *          autoflushes.
     */
    public PageContext getPageContext(Servlet servlet,
                                      ServletRequest request,
                                      ServletResponse response,
                                      String errorPageURL,
                                      boolean needsSession,
                                      int bufferSize,
                                      boolean autoflush)
    {
        // Page contexts here need a portal component request and a JSP response, which a plain
        // ServletRequest and ServletResponse cannot supply, so callers must use getPRTPageContext.
        throw new Error("Unable to create Page Context for a servlet response");
    }

    /**
     * Creates a PageContext instance specialized for PRT purposes.
     */
    public PageContext getPRTPageContext(PortalComponentRequestProvider request,
                                      JSPResponseProvider response,
                                      String errorPageURL,
                                      boolean needsSession,
                                      int bufferSize,
                                      boolean autoflush)
        throws IOException, IllegalStateException, IllegalArgumentException
    {
        // Each call creates a new context, and it should be handed back through releasePageContext
        // so its request and response references are dropped.
        PRTPageContextImpl ctx = new PRTPageContextImpl();
        ctx.initialize(request, response,  errorPageURL, needsSession, bufferSize, autoflush);
        return ctx;
    }

    /**
     * Function for release PageContext object
     *
     * @param  pageContext                    PageContext object
     */
    public void releasePageContext(PageContext pageContext)
    {
        pageContext.release();
    }

    /**
     * Returns information about the JSP engine, and more significantly,
     *   the supported versions of the language.
     */
    public JspEngineInfo getEngineInfo() {
        // Engine info comes from the default factory, so this class must not itself be installed
        // as the default factory, or this call would recurse into itself.
        return JspFactory.getDefaultFactory().getEngineInfo();
    }

    /**
     * Delegates to the default factory.
     */
     public JspApplicationContext getJspApplicationContext(ServletContext obj) {
        // Same rule as getEngineInfo: it relies on a different default factory.
        return JspFactory.getDefaultFactory().getJspApplicationContext(obj);
    }
}
