/*
 * Builds the component-facing request on an IPortalRequest and a PortalNode. forNode makes a view
 * for another node that shares the portal request, the values Hashtable and the Guid. A redirect,
 * the response-taken mark or any putValue made through one view is therefore seen through all of
 * them, while the node and request type belong to each view. Most methods delegate to the servlet
 * request, the portal request or PortalRuntime. The path methods are built from the context path,
 * APPS_FOLDER and the current component's application name. dispatchRequest renders a node through
 * the response and component hooks and sends failures to the content exception handler.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.ClientType;
import com.torberel.portal.prt.component.IPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.IPortalComponentSession;
import com.torberel.portal.prt.component.IPortalComponentURI;
import com.torberel.portal.prt.component.PortalComponentException;
import com.torberel.portal.prt.component.PortalComponentRequestType;
import com.torberel.portal.prt.connection.IPortalRequest;
import com.torberel.portal.prt.connection.PortalRequestEvent;
import com.torberel.portal.prt.connection.PortalRequestEventData;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.event.IPortalRequestEventData;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.pom.EventType;
import com.torberel.portal.prt.pom.IComponentNode;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceId;
import com.torberel.portal.prt.service.hook.HookStatus;
import com.torberel.portal.prt.service.hook.HookType;
import com.torberel.portal.prt.service.hook.IComponentHook;
import com.torberel.portal.prt.service.hook.IResponseHook;
import com.torberel.portal.prt.session.IUserContext;
import com.torberel.portal.prt.util.Guid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request as a component sees it: the portal request, seen from one node of the portal object
 * model. Views of the same request for other nodes share its values.
 */
public class ComponentRequest implements IPortalComponentRequest
{
    private final IPortalRequest mm_portalRequest;
    private final PortalNode mm_portalNode;
    private final Hashtable mm_values;
    private final Guid mm_guid;
    /**
     * Per view and changeable through setNode; the component context, URLs and resource paths
     * below all follow it.
     */
    private INode mm_node;
    /**
     * Not carried over by forNode: each new view starts again as CONTENT.
     */
    private PortalComponentRequestType mm_type = PortalComponentRequestType.CONTENT;
    /**
     * Key of the redirect in the values the views of a request share, so that the request manager
     * sees a redirect asked for from any node.
     */
    private static final String REDIRECT_URL = ComponentRequest.class.getName() + ".redirectURL";
    /**
     * Key of the mark, in the values the views of a request share, that a component took the servlet
     * response over.
     */
    private static final String RESPONSE_TAKEN = ComponentRequest.class.getName() + ".responseTaken";

    ComponentRequest(IPortalRequest portalRequest, PortalNode portalNode)
    {
        // The first view of a request starts at the portal node itself, with fresh shared values
        // and a new Guid.
        this(portalRequest, portalNode, portalNode, new Hashtable(), new Guid());
    }

    private ComponentRequest(IPortalRequest portalRequest, PortalNode portalNode, INode node, Hashtable values, Guid guid)
    {
        mm_portalRequest = portalRequest;
        mm_portalNode = portalNode;
        mm_node = node;
        mm_values = values;
        mm_guid = guid;
    }

    ComponentRequest forNode(INode node)
    {
        // Only the node differs from this view; the values and Guid are the same objects, not
        // copies.
        return new ComponentRequest(mm_portalRequest, mm_portalNode, node, mm_values, mm_guid);
    }

    IPortalRequest getPortalRequest()
    {
        return mm_portalRequest;
    }

    public ServletConfig getServletConfig()
    {
        return mm_portalRequest.getServletConfig();
    }

    public HttpServletRequest getServletRequest()
    {
        return mm_portalRequest.getServletRequest();
    }

    /**
     * With commitResponse the component takes the servlet response over: the portal writes nothing
     * more into it.
     */
    public HttpServletResponse getServletResponse(boolean commitResponse)
    {
        // Passing false does not clear an earlier mark: once one view takes the response,
        // isResponseTaken stays true for every view.
        if (commitResponse)
            mm_values.put(RESPONSE_TAKEN, Boolean.TRUE);
        return mm_portalRequest.getServletResponse();
    }

    boolean isResponseTaken()
    {
        // Only the key's presence counts, because nothing removes it.
        return mm_values.containsKey(RESPONSE_TAKEN);
    }

    public boolean isResponseClean()
    {
        // Independent of the response-taken mark: this asks the servlet container whether anything
        // has been committed yet.
        return !mm_portalRequest.getServletResponse().isCommitted();
    }

    public InputStream getRequestInputStream() throws IOException
    {
        return getServletRequest().getInputStream();
    }

    public Cookie[] getCookies()
    {
        return getServletRequest().getCookies();
    }

    public IPortalRequestEvent getRequestEvent()
    {
        // The portal request gets this view, so the event is resolved for this view's node.
        return mm_portalRequest.getRequestEvent(this);
    }

    public PortalComponentRequestType getRequestType()
    {
        return mm_type;
    }

    public String getRequestTheme()
    {
        return mm_portalRequest.getRequestTheme(this);
    }

    public void setRequestType(PortalComponentRequestType type)
    {
        mm_type = type;
    }

    public ClientType getClientType()
    {
        return mm_portalRequest.getClientType();
    }

    public IPortalComponentContext getComponentContext()
    {
        // Null when the current node is not an IComponentNode; getResource(type, path), the
        // application and private or public paths, and getResourceBundle all dereference this
        // result and then throw NullPointerException.
        return mm_node instanceof IComponentNode ? ((IComponentNode) mm_node).getComponentContext() : null;
    }

    public IPortalComponentContext getComponentContext(NodeMode nodeModeOverride)
    {
        return mm_node instanceof IComponentNode ? ((IComponentNode) mm_node).getComponentContext(nodeModeOverride) : null;
    }

    public INode getNode()
    {
        return mm_node;
    }

    public void setNode(INode node)
    {
        // Changes only this view; other views of the request keep their nodes.
        mm_node = node;
    }

    public IPortalComponentContext getComponentContext(String contextName)
    {
        // A lookup by name in the runtime core that does not depend on this request's node.
        return PortalRuntimeCore.getCore().getComponentContext(contextName);
    }

    public void putValue(String key, Object value)
    {
        mm_values.put(key, value);
    }

    public Object getValue(String key)
    {
        return mm_values.get(key);
    }

    public IUserContext getUser()
    {
        return mm_portalRequest.getUserContext();
    }

    public IPortalComponentSession getComponentSession()
    {
        // getSession(true) creates an HTTP session if the client has none, so calling this has
        // that side effect.
        return new ComponentSession(getServletRequest().getSession(true), getComponentContext());
    }

    public IPortalComponentURI createPortalComponentURI()
    {
        return new ComponentURI(this);
    }

    public String createComponentURL(INode node, IPortalRequestEvent event)
    {
        IPortalComponentURI uri = createPortalComponentURI();
        uri.setTargetNode(node);
        uri.setPortalRequestEvent(event);
        // The URI is aimed at the node and given the event before toString renders the URL.
        return uri.toString();
    }

    public String createComponentURL(IPortalRequestEvent event)
    {
        return createComponentURL(mm_node, event);
    }

    public String createPageURL(String pageName)
    {
        return createPageURL(pageName, (IPortalRequestEvent) null);
    }

    public String createPageURL(String pageName, IPortalRequestEvent event)
    {
        return mm_portalRequest.createURL(mm_node, pageName, null, event, null, null, false);
    }

    public String createPageURL(String pageName, NodeMode nodeMode)
    {
        // nodeMode must be non-null, since its toString() is called; the URL targets this view's
        // current node.
        return mm_portalRequest.createURL(mm_node, pageName, null, null, nodeMode.toString(), null, false);
    }

    public void redirect(String url)
    {
        // This only records the URL in the shared values; a later call from any view replaces it.
        mm_values.put(REDIRECT_URL, url);
    }

    public String getRedirectURL()
    {
        return (String) mm_values.get(REDIRECT_URL);
    }

    public String getParameter(String name)
    {
        return getServletRequest().getParameter(name);
    }

    /**
     * Callers name the type first, then the path (getResource("jsp", "jsp/page.jsp")). The context
     * extension names a component, a service or an application; the resource is one of its
     * application.
     */
    public IResource getResource(String contextExtension, String type, String resourcePath)
    {
        return PortalRuntimeCore.getCore().getResource(contextExtension, type, resourcePath);
    }

    public IResource getResource(String type, String resourcePath)
    {
        // The cast holds for contexts that ComponentNode supplies, which are ComponentContext
        // instances.
        return ((ComponentContext) getComponentContext()).getResource(type, resourcePath);
    }

    public ILogger getLogger(String loggerName)
    {
        return PortalRuntime.getLogger(loggerName);
    }

    public ILogger getLogger()
    {
        return PortalRuntime.getLogger();
    }

    public ILogger getClassLogger(Class cls)
    {
        // A class logger is just the logger named after the class's fully qualified name.
        return PortalRuntime.getLogger(cls.getName());
    }

    public IService getService(String name)
    {
        return PortalRuntime.getRuntimeResources().getService(name);
    }

    public IService getService(String name, IServiceId serviceId)
    {
        return PortalRuntime.getRuntimeResources().getService(name, serviceId);
    }

    public IService getService(String name, IServiceConfiguration serviceConfig)
    {
        return PortalRuntime.getRuntimeResources().getService(name, serviceConfig);
    }

    public IPortalRequestEvent createRequestEvent(String eventname)
    {
        // A request event with no data attached.
        return new PortalRequestEvent(eventname, null);
    }

    public IPortalRequestEvent createRequestEvent(String eventname, IPortalRequestEventData eventData)
    {
        return new PortalRequestEvent(eventname, eventData);
    }

    public IPortalRequestEventData createRequestEventData()
    {
        return new PortalRequestEventData();
    }

    public IEvent createEditRequestEvent()
    {
        // Edit, preview, refresh, about and help events are all made by the portal node with the
        // flag false, differing only in their event type.
        return mm_portalNode.createEvent(EventType.EDIT_REQUEST_EVENT, false);
    }

    public IEvent createPreviewRequestEvent()
    {
        return mm_portalNode.createEvent(EventType.PREVIEW_REQUEST_EVENT, false);
    }

    public IEvent createRefreshRequestEvent()
    {
        return mm_portalNode.createEvent(EventType.REFRESH_REQUEST_EVENT, false);
    }

    public IEvent createAboutRequestEvent()
    {
        return mm_portalNode.createEvent(EventType.ABOUT_REQUEST_EVENT, false);
    }

    public IEvent createHelpRequestEvent()
    {
        return mm_portalNode.createEvent(EventType.HELP_REQUEST_EVENT, false);
    }

    private String getApplicationPath()
    {
        // Example: with context path "/portal" and application "com.x.app", this gives "/portal/"
        // + APPS_FOLDER + "/com.x.app".
        return getServletRequest().getContextPath() + "/" + PortalRuntimeCore.APPS_FOLDER + "/" + getComponentContext().getApplicationName();
    }

    /**
     * The public folder of the named portal application, as every caller passes an application's
     * name and appends a path inside it.
     */
    public String getWebResourcePath(String resourceName)
    {
        // Same construction as getWebServicePath, so both return the same URL for the same name.
        return getServletRequest().getContextPath() + "/" + PortalRuntimeCore.APPS_FOLDER + "/" + resourceName;
    }

    public String getWebServicePath(String serviceName)
    {
        return getServletRequest().getContextPath() + "/" + PortalRuntimeCore.APPS_FOLDER + "/" + serviceName;
    }

    public String getWebResourcePath()
    {
        return getApplicationPath();
    }

    public String getPrivateResourcePath(String resourceName)
    {
        return getPrivateResourcePath() + "/" + resourceName;
    }

    public String getPrivateResourcePath()
    {
        // ServletContext.getRealPath returns null when the container cannot map the path to a
        // file, so the resource-name form below would begin with "null".
        return PortalRuntimeCore.getCore().getServletContext().getRealPath(
            "/WEB-INF/" + PortalRuntimeCore.APPS_FOLDER + "/" + getComponentContext().getApplicationName());
    }

    public String getPublicResourcePath(String resourceName)
    {
        return getPublicResourcePath() + "/" + resourceName;
    }

    public String getPublicResourcePath()
    {
        return PortalRuntimeCore.getCore().getServletContext().getRealPath(
            "/" + PortalRuntimeCore.APPS_FOLDER + "/" + getComponentContext().getApplicationName());
    }

    public ResourceBundle getResourceBundle()
    {
        return getComponentContext().getResourceBundle(getLocale());
    }

    public Locale getLocale()
    {
        return mm_portalRequest.getLocale();
    }

    /**
     * Renders the node into the response: the events posted for it, the component hooks and the
     * component's service. A failure goes to the connection's content exception handler.
     */
    public void dispatchRequest(INode targetNode, IPortalComponentResponse response)
    {
        // The component works with a view aimed at the target node, so getNode() and its context
        // there are the target's own.
        ComponentRequest request = forNode(targetNode);
        // Events posted for the target are delivered before any hook or rendering, so the
        // component renders with their effects.
        mm_portalNode.firePostedEvents(targetNode);
        IResponseHook responseHook = (IResponseHook) mm_portalRequest.getHook(HookType.HT_RESPONSEHOOK);
        // Everything after this writes through the hooked response, so the response hook sees the
        // component's output.
        IPortalComponentResponse hookedResponse = responseHook.getResponseHook(request, response);
        try {
            IPortalComponent component = targetNode.getComponent();
            HookStatus status = ((IComponentHook) mm_portalRequest.getHook(HookType.HT_COMPONENTHOOK)).doComponentHook(request, hookedResponse);
            // A component hook returning HS_SKIP suppresses rendering, but the response hook is
            // still completed below.
            if (status != HookStatus.HS_SKIP)
                component.service(request, hookedResponse);
        } catch (PortalComponentException e) {
            mm_portalRequest.getContentExceptionHandler().handlePortalComponentException(request, hookedResponse, e);
        } catch (PortalRuntimeException e) {
            mm_portalRequest.getContentExceptionHandler().handlePortalRuntimeException(request, hookedResponse, e);
        } catch (RuntimeException e) {
            // Any other runtime failure is wrapped, so the handler always receives a
            // PortalRuntimeException; Errors are not caught here.
            mm_portalRequest.getContentExceptionHandler().handlePortalRuntimeException(request, hookedResponse, new PortalRuntimeException(e));
        }
        // Runs after a failure has been handled too, but not when the handler itself throws or an
        // Error escapes, since there is no finally.
        responseHook.responseHookDone(request, hookedResponse);
    }

    public void dispatchRequest(IResource targetResource, IPortalComponentResponse response)
    {
        // The resource form skips posted events and both hooks and includes the JSP with this view
        // as it is, not one aimed at another node.
        JspComponent.include(this, targetResource.getResourceInformation().getSource(), response);
    }

    public Guid getRequestGuid()
    {
        // The same Guid for every view, so it identifies the whole request and not one node.
        return mm_guid;
    }
}
