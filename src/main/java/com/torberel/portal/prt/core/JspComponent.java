/*
 * Runs a component's JSP. doContent reads the JSP's name from the component profile and resolves
 * it to a source path. The static include then hands the request to the servlet container's
 * dispatcher, with wrappers that connect the JSP to the component request and response.
 */
package com.torberel.portal.prt.core;

import com.sap.portal.prt.servlets_jsp.JSPResponse;
import com.sap.portal.prt.servlets_jsp.JSPResponseProvider;
import com.sap.portal.prt.servlets_jsp.PortalComponentRequestProvider;
import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.PortalComponentException;

import javax.servlet.RequestDispatcher;

/**
 * A component of type "jsp": its JSP (the profile property "JSP", a path in the application's
 * folder) runs in the container's JSP engine. The JSP gets the component request through
 * PortalComponentRequestProvider, and writes into the portal response through JSPResponseProvider.
 */
public class JspComponent extends AbstractPortalComponent
{
    protected void doContent(IPortalComponentRequest request, IPortalComponentResponse response)
    {
        String jsp = request.getComponentContext().getProfile().getProperty(IPortalComponentProfile.PROFILE_KEY_JSP);
        // A profile without the property fails the request, with the component's name in the
        // message.
        if (jsp == null)
            throw new PortalComponentException("no JSP in the profile of " + request.getComponentContext().getComponentName());
        request.getComponentContext().putValue("prt.currentJspName", jsp);
        include(request, ((ComponentRequest) request).getResource("jsp", jsp).getResourceInformation().getSource(), response);
    }

    static void include(IPortalComponentRequest request, String path, IPortalComponentResponse response)
    {
        // The path is looked up in the servlet context of the portal runtime core, so it must be a
        // path that context can dispatch to.
        RequestDispatcher dispatcher = PortalRuntimeCore.getCore().getServletContext().getRequestDispatcher(path);
        if (dispatcher == null)
            throw new PortalComponentException("no JSP " + path);
        JSPResponse jspResponse = new JSPResponse(response);
        try {
            JSPResponseProvider responseProvider = new JSPResponseProvider(request.getServletResponse(false), jspResponse);
            dispatcher.include(new PortalComponentRequestProvider(request.getServletRequest(), request), responseProvider);
            // Flushes the provider after the include returns, so output it holds is passed on
            // before the method ends.
            responseProvider.flushBuffer();
        } catch (Exception e) {
            // Every exception, including a component exception thrown by the JSP itself, is
            // wrapped again with the path.
            throw new PortalComponentException("failed to run JSP " + path, e);
        }
    }
}
