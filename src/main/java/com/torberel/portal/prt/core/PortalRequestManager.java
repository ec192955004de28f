package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IEventListenerComponent;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.connection.ICoreConnectionHandler;
import com.torberel.portal.prt.connection.IPortalRequest;
import com.torberel.portal.prt.connection.IPortalRequestManager;
import com.torberel.portal.prt.connection.IPortalResponse;
import com.torberel.portal.prt.dispatcher.IDispatcherContext;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.hook.HookStatus;
import com.torberel.portal.prt.service.hook.HookType;
import com.torberel.portal.prt.service.hook.IEventHook;

import java.io.IOException;

/**
 * The request cycle ("/runtime/PRM"): builds the page from the root component, hands the request
 * event to its target node, and renders the root node. As the core connection handler it releases
 * the request and response after the cycle.
 */
public class PortalRequestManager implements IPortalRequestManager, ICoreConnectionHandler
{
    public boolean runRequestCycle(IPortalRequest aRequest, IPortalResponse aResponse)
    {
        PortalNode portalNode = new PortalNode(aRequest);
        ComponentRequest request = portalNode.getComponentRequest();
        ComponentResponse response = new ComponentResponse(aResponse, request);
        IPortalComponentContext rootContext = aRequest.getRootContext(request);
        // Node paths in URLs are names joined by '.', so the root node takes the last segment of the name.
        INode rootNode = portalNode.createComponentNode(PortalRuntimeCore.getNameOfKey(rootContext.getContextName()), rootContext);
        NodeMode mode = aRequest.getRenderMode();
        // The request's render mode overrides the root node's own mode.
        if (mode != null)
            rootNode.setNodeMode(mode);
        // The root is attached and the request bound to it before the request event is read, since
        // the event is built from this request.
        portalNode.addChildNode(rootNode);
        request = request.forNode(rootNode);

        IPortalRequestEvent event = aRequest.getRequestEvent(request);
        // Without an event or an event target, the cycle goes straight to rendering.
        if (event != null && event.getTarget() != null) {
            ComponentRequest eventRequest = request.forNode(event.getTarget());
            try {
                // HS_SKIP from the event hook keeps the event from the component; any other status
                // lets it through.
                HookStatus status = ((IEventHook) aRequest.getHook(HookType.HT_EVENTHOOK)).doEventHook(eventRequest, event);
                if (status != HookStatus.HS_SKIP && event.getTarget().getComponent() instanceof IEventListenerComponent)
                    ((IEventListenerComponent) event.getTarget().getComponent()).handleEvent(eventRequest, event);
            } catch (PortalRuntimeException e) {
                // A runtime exception from event handling goes to the content exception handler,
                // and the page is still rendered or redirected.
                aRequest.getContentExceptionHandler().handlePortalRuntimeException(eventRequest, response, e);
            }
        }
        // A component that asked for a redirect while its node got ready gets it instead of a page.
        if (request.getRedirectURL() != null) {
            try {
                // A redirect replaces rendering: the root node is not dispatched.
                request.getServletResponse(false).sendRedirect(request.getRedirectURL());
            } catch (IOException e) {
                throw new PortalRuntimeException(e);
            }
        } else {
            request.dispatchRequest(rootNode, response);
        }
        // end runs after a redirect or a render, but not when sending the redirect fails.
        aRequest.end(request);
        // The connection adds its headers and writes the page unless a component took the response over.
        return !request.isResponseTaken();
    }

    public void beforeUM(IDispatcherContext context)
    {
    }

    public void beforeRequestCycle(IPortalRequest aRequest, IPortalResponse aResponse)
    {
        // The user ID is set for the cycle and removed in afterRequestCycle.
        ComponentContext.m_user.set(aRequest.getUserContext().getUniqueID());
    }

    public void afterRequestCycle(IPortalRequest aRequest, IPortalResponse aResponse)
    {
        // Removed first, so it is cleared even if destroying the request or response throws.
        // Either of them may be null.
        ComponentContext.m_user.remove();
        if (aRequest != null)
            aRequest.destroy();
        if (aResponse != null)
            aResponse.destroy();
    }
}
