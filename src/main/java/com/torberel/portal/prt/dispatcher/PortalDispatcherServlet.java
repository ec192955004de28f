/*
 * Starts a portal core once when the container initializes the servlet, then routes every request
 * by the first segment of its path info to a connection looked up in the portal registry under
 * /runtime/connections/. It calls shutdown on destroy when the core supports it. init has to
 * succeed before service can work. Any exception raised while routing or handling goes to one
 * shared exception reporter instead of reaching the container.
 */
package com.torberel.portal.prt.dispatcher;

import com.torberel.portal.prt.connection.servlet.IServletConnection;
import com.torberel.portal.prt.core.IPortalCoreInitializer;
import com.torberel.portal.prt.core.IPortalCoreShutdown;
import com.torberel.portal.prt.registry.PortalRegistry;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The PRTC dispatcher: starts the portal core named by the init parameter "core.initializer" and
 * hands each request to the portal connection named by the first segment of its path, e.g.
 * /servlet/prt/portal/prtroot/... goes to the connection "portal" with the path info
 * /prtroot/.... Failures are reported by the DefaultHttpExceptionReporter.
 */
public class PortalDispatcherServlet extends HttpServlet
{
    /**
     * Set once in init and read in destroy; it stays null if creating the initializer failed.
     */
    private IPortalCoreInitializer mm_core;
    private final IExceptionReporter mm_reporter = new DefaultHttpExceptionReporter();

    public void init() throws ServletException
    {
        try {
            // The named class needs a public no-argument constructor. A missing parameter, an
            // unknown class or a failed cast all end up as the ServletException below.
            mm_core = (IPortalCoreInitializer) Class.forName(getInitParameter("core.initializer")).newInstance();
        } catch (Exception e) {
            throw new ServletException("cannot create the portal core initializer", e);
        }
        mm_core.coreInit(getServletConfig());
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try {
            String pathInfo = request.getPathInfo();
            // A path info of "/" or none names no connection, so it fails here and is reported
            // below like any other error.
            if (pathInfo == null || pathInfo.length() < 2)
                throw new DispatcherException("no portal connection named in " + request.getRequestURI());
            // Worked example: for "/portal/prtroot/x" end is 7, giving connection path "portal"
            // and connection path info "/prtroot/x"; for "/portal" end is -1, giving "portal" and
            // "".
            int end = pathInfo.indexOf('/', 1);
            DispatcherContext context = new DispatcherContext(request, response, getServletConfig());
            context.setConnectionPath(end < 0 ? pathInfo.substring(1) : pathInfo.substring(1, end));
            context.setConnectionPathInfo(end < 0 ? "" : pathInfo.substring(end));
            IServletConnection connection;
            try {
                connection = (IServletConnection) PortalRegistry.getInstance().lookup("/runtime/connections/" + context.getConnectionPath());
            } catch (NamingException e) {
                throw new DispatcherException(e, "unknown portal connection " + context.getConnectionPath());
            }
            connection.handleRequest(context);
        } catch (Exception e) {
            // Every failure is handed to the reporter rather than to the container, so service
            // only throws what the reporter itself throws.
            mm_reporter.report(request, response, e);
        }
    }

    public void destroy()
    {
        // Only a core that also implements the shutdown interface is shut down; a null core fails
        // the instanceof test.
        if (mm_core instanceof IPortalCoreShutdown)
            ((IPortalCoreShutdown) mm_core).shutdown();
    }
}
