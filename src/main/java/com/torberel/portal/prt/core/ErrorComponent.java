/*
 * Renders an HTML error box from three values stored on the request's node: the failed component's
 * name, the exception ID and the message.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.util.StringUtils;

/**
 * The component "PRTSystem.ErrorComponent": shows what the content exception handler put on its
 * node, the exception ID, the failed component and the message.
 */
public class ErrorComponent extends AbstractPortalComponent
{
    protected void doContent(IPortalComponentRequest request, IPortalComponentResponse response)
    {
        INode node = request.getNode();
        response.write("<div class=\"prtlError\"><b>Portal Runtime Error</b><br>");
        response.write("An exception occurred while processing a request for: <br>");
        // Each value is HTML-escaped before it is written; the cast needs the node values to be
        // Strings, and a value of another type fails with ClassCastException.
        response.write("Component : " + StringUtils.escapeToHTML((String) node.getValue("com.sap.portal.prt.system.ERROR_COMP_NAME")) + "<br>");
        response.write("Exception id: " + StringUtils.escapeToHTML((String) node.getValue("com.sap.portal.prt.system.EXCEPTION_ID")) + "<br>");
        // The message uses the plain key "ERROR_MESSAGE", unlike the two prefixed keys above, and
        // this write also closes the div.
        response.write("Message: " + StringUtils.escapeToHTML((String) node.getValue("ERROR_MESSAGE")) + "</div>");
    }
}
