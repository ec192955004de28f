package com.torberel.portal.prt.component;

import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.event.IPortalRequestEventData;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceId;
import com.torberel.portal.prt.session.IUserContext;
import com.torberel.portal.prt.util.Guid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The interface for most of portal functionality.
 * The IWebResource interface is similar to the HttpServletRequest interface
 */
public interface IPortalComponentRequest {


	
	/**
	 * @return the corresponding servlet config
	 */
	ServletConfig getServletConfig();
	
	/**
	 * @return the current HttpServletRequest
	 */
	HttpServletRequest getServletRequest();
	
	/**
	 * @param commitResponse if true then commit() the servlet response
	 * @return the current HttpServletResponse
	 */
	HttpServletResponse getServletResponse(boolean commitResponse);
	
	
	
	/**
	 * @return true if the response has not been written to yet.
	 */
	public boolean isResponseClean();


	/**
	 * @return if there is a request body, returns an InputStream of the body, else null
	 * @throws IOException in case of any error
	 */
	InputStream getRequestInputStream() throws IOException;

	
	/**
	 * Returns all cookies sent along the request
	 * @return the cookies of the request
	 */
	Cookie[] getCookies();
	
	
	/**
	 * returns the <code>IPortalRequestEvent<code> or null if there is none outstanding
	 * @return the <code>IPortalRequestEvent<code> or null
	 */
	IPortalRequestEvent getRequestEvent();

	/**
	 * @return the IPortalRequest's type (see PortalComponentRequestType)
	 */
	PortalComponentRequestType getRequestType();
	
	/**
	 * @return the theme of this portal request
	 */
	String getRequestTheme();

	/**
	 * Set the IPortalRequest's type (s.a.)
	 */
	void setRequestType(PortalComponentRequestType type);
	
	/**
	 * @return the type of the client from which the HTTP request originated (s.a.)
	 */
	ClientType getClientType();
	
	/**
	 * @return the IPortalComponentContext
	 */
	IPortalComponentContext getComponentContext(); 

	/**
	 * @return the IPortalComponentContext for a different NodeMode than the current one
	 */
	IPortalComponentContext getComponentContext(NodeMode nodeModeOverride);
	
	/**
	 * @return the node that is the target node of this request
	 */
	INode getNode();
	
	/**
	 * sets the node that is the target node of this request and is used to create the context
	 */
	 void setNode(INode node);

	/**
	 * @return the IPortalComponentContext by portal context name 
	 * (supposedly valid only when in EDIT mode)
	 */
	IPortalComponentContext getComponentContext(String contextName);

	/**
	 * Puts an object into the request's state storage. This is the means if inter component communication (?)
	 * @param key is the key for which the Object is stored
	 * @param value the Object
	 */
	public void putValue(String key, Object value);
	
	/**
	 * @param key is the key for which we want to retrieve the Object
	 * @return the Object stored for the key or null 
	 */
	public Object getValue(String key); 
	
	/**
	 * @return the <code>IUser<code> object describing the currently valid user for this request or null
	 */
	IUserContext getUser();
	
	/**
	 * returns the <code>IPortalComponentSession<code> to interact with the session 
	 * @return the <code>IPortalComponentSession<code> 
	 */
	IPortalComponentSession getComponentSession();
	
	/**
	 * @return a <code>IPortalComponentURI<code> uri object for building component request uri's
	 */
	IPortalComponentURI createPortalComponentURI();

	/**
	 * Creates and returns a String that represents the URL for the specified  target node  
	 * and event (corresponding component context must be private/http:back/http:back_anchor)  
	 * @param node the portal node to invoke the portal component
	 * @param event to be propagated has to be custom event or null
	 * @return a string that represents the URL for the specified (target)node and event
	 */
	String createComponentURL(INode node, IPortalRequestEvent event);

	
	/**
	 * Creates and returns a String that represents the URL for the current target node  
	 * and the specified event (corresponding component context must be private/http:back/http:back_anchor)
	 * @param event to be propagated has to be custom event 
	 * @return a string that represents the URL for the specified event
	 */
	String createComponentURL(IPortalRequestEvent event);
	
	/**
	 * Creates and returns a String that represents the URL for the specified (public) page navigation node
	 * @param pageName name of the page
	 * @return a string that represents the URL for the specified page 
	 */
	String createPageURL(String pageName);

	/**
	 * Creates and returns a String that represents the URL for the specified (public) page navigation node and event 
	 * @param pageName name of the page
	 * @param event to be propagated
	 * @return a string that represents the URL for the specified page with the event
	 */
	String createPageURL(String pageName, IPortalRequestEvent event);

	/**
	 * Creates and returns a String that represents the URL for the specified (public) page navigation node and the specified NodeMode
	 * @param pageName name of the page
	 * @param nodeMode the node mode of the page
	 * @return a string that represents the URL for the specified page in the node mode
	 */
	String createPageURL(String pageName, NodeMode nodeMode);
	
	
	/**
	 * Redirect all further output for this request to the specified url.
	 * <BR>
	 * Informal: the IPortalRuntime will decide on the method, i.e. HTML redirect
	 * or automatic engine induced logoff and redirection.
	 * @param url URL to redirect to
	 */
	void redirect(String url);
	
	/**
	 * @return the redirect URL that is set via the redirect method 
	 */
	String getRedirectURL();

	/**
	 * Get the value of a query parameter that is part of the event propageted to this IPortalComponentRequest.
	 * Note that "_mode" and "_node" parameters should NEVER be sent by the component.
	 * "_cx" parameter is handled internally and should not be handled by the component.
	 * @param name
	 * @return
	 */
	public String getParameter(String name);

	/**
	 * @param contextExtension is seconds part of resource context path 
	 * @param type the resource type, e.g. "jsp" or "script"
	 * @param resourcePath is the application relative local path to the resource 
     * @return a <code>IResource<code> object
	 */
	IResource getResource(String contextExtension, String type, String resourcePath);


	/**
	 * @param type the resource type, e.g. "jsp" or "script"
	 * @param resourcePath is the application relative local path to the resource
     * @return a <code>IResource<code> object
	 */
	IResource getResource(String type, String resourcePath);

	/**
	 * see IPrtRuntime.getLogger(String loggerName)
	 * FIXME: pretty internal
	 */
	public ILogger getLogger(String loggerName);
	
	
	/**
	 * Get a Logger with a well-known name. This name is determined from the name of the current application.
	 * The logger is specially configured to fit the components needs (logger type is normal or syslog)
	 * and data-privacy tracing constraints (tracelevel is normal or data-privacy critical)
	 * Naming of the logger normally follows the pattern {@code localeGroup:applicationName[.contextExtension]}
	 * i.e. {@code tcd/prt/prt_base:com.torberel.wcm.WcmComponent.base} or {@code tcd/prt/prt_base:com.torberel.wcm.WcmComponent}
	 * @return a logger instance. This method will thrown an Exception when it fails to find any config.
	 */
	public ILogger getLogger();
	
	
	/**
	 * Get a Logger with a well-known name. Header, severity and tracelevel of the returned logger are configured.
	 * Naming of the logger normally follows the pattern {@code localeGroup:applicationName[.contextExtension]}
     * i.e. {@code tcd/prt/prt_base:com.torberel.wcm.WcmComponent.base} or {@code tcd/prt/prt_base:com.torberel.wcm.WcmComponent}
	 * @return a logger instance. This method will thrown an Exception when it fails to find any config.
	 */
	public ILogger getClassLogger(Class cls);


	/**
	 * request a service instance (same as in IPortalComponent.getService(String,IServiceConfiguration)
	 * FIXME: needs to be cleaned up
	 * @param name
	 * @return
	 */
	public IService getService(String name);

	/**
	 * request a service instance  (same as in IPortalComponent.getService(String,IServiceConfiguration)
	 * FIXME: needs to be cleaned up
   * @param name
	 * @return
	 */
	public IService getService(String name, IServiceId serviceId);
	
	/**
	 * request a service instance (same as in IPortalComponent.getService(String,IServiceConfiguration)
	 * FIXME: needs to be cleaned up
	 * @param name
	 * @return
	 */
	public IService getService(String name, IServiceConfiguration serviceConfig);
	
	/**
	 * Creates a new PortalRequestEvent with name and without any eventdata.
	 * @param eventname
	 * @return
	 */
	public IPortalRequestEvent createRequestEvent(String eventname);
	
	/**
	 * Creates a new PortalRequestEvent with name and the given eventdata.
	 * @param eventname
	 * @param eventData
	 * @return
	 */
	public IPortalRequestEvent createRequestEvent(String eventname, IPortalRequestEventData eventData);

	/**
	 * Creates a new set with event data. Example for usage:
	 * IPortalRequestEventData eventData = request.createRequestEventData();
	 * eventData.add("IDENTIFIER", "VALUE");
	 * request.createRequestEvent("MY_EVENT", eventData); 
	 * @return
	 */
	public IPortalRequestEventData createRequestEventData();
	
	/**
	 * Creates a new request event which notifies the component about an "edit" command. 
	 * The component has to identify this name and change it's request type and request data
	 * to edit mode. 
	 * At default the IPortalComponent implementation will handle the request of type EDIT 
	 * in the method getEditHtml. Therefore the component has to return it's content without
	 * any surrounding table or TD. 
	 * The event will be send as a _ncx request.
	 * @return
	 */
	public IEvent createEditRequestEvent();
	
	/**
	 * Creates a new request event which notifies the component about an "preview" command. 
	 * The component has to identify this name and change it's request type and request data
	 * to preview mode. 
	 * At default the IPortalComponent implementation will handle the request of type PREVIEW 
	 * in the method getPreviewHtml. Therefore the component has to return it's content without
	 * any surrounding table or TD. 
	 * The event will be send as a _ncx request.
	 * @return
	 */
	public IEvent createPreviewRequestEvent();

	/**
	 * Creates a new request event which will cause the component to be updated.
	 * The content of the component will still be returned in it's content mode.
	 * The event will be send as a _ncx request.
	 * @return
	 */
	public IEvent createRefreshRequestEvent();
	
	/**
	 * Creates a new request event which notifies the component about an "about" command.
	 * This command can be sent from any component context and will not return the content 
	 * of the component but an "about" text. 
	 * The event will be send as a _ni=1 request.
	 * @return
	 */
	public IEvent createAboutRequestEvent();
	
	/**
	 * Creates a new request event which notifies the component about a "help" command.
	 * This command can be sent from any component context and will not return the content 
	 * of the component but an "help" text. 
	 * The event will be send as a _ni=1 request.
	 * @return
	 */
	public IEvent createHelpRequestEvent();

	
	/**
	 * Return the URL that addresses the web resource for the specified resource name.
	 * when using this resource, DO NO apply background, font, color styles
	 * @param resourceName file name of the resource
	 * @return the URL pointing to the web resource
	 */
	public String getWebResourcePath(String resourceName);

	/**
	 * Return the URL that addresses the web service for the specified service name.
	 * @param serviceName name of the service
	 * @return the URL pointing to the web resource
	 */
	public String getWebServicePath(String serviceName);

	
	/**
	 * @return the URL of the public web resource directory of the current web resource
	 */
	public String getWebResourcePath();
	
	
	/**
	 * Returns the URL that addresses the private resource for the specified resource name.
	 * @param resourceName name of the resource
	 * @return the URL pointing to the web resource
	 */
	public String getPrivateResourcePath(String resourceName);

	/**
	 * @return the URL of the private web resource directory of the current web resource
	 */
	public String getPrivateResourcePath();
	
	/**
	 * Return the URL that addresses the public web resource for the specified resource name.
	 * The resource should be located in the directory /prt_base/public/<theme>/<resourcename>.
	 * @param resourceName name of the resource
	 * @return the URL pointing to the web resource
	 */
	public String getPublicResourcePath(String resourceName);

	/**
	 * @return the URL of the public web resource directory of the current web resource
	 */
	public String getPublicResourcePath();
	

	/**
	 * @return a resource bundle for the current web resource and the current locale
	 */
	public ResourceBundle getResourceBundle();
	
	/**
	 * @return the current locale
	 */
	public Locale getLocale();	
	
	/**
	 * Dispatch browser request from on context to another. The context_off 
	 * of the current request is set to the given context_name and the request is send to 
	 * that component.
	 * Within the other request the same browser request for the same user will be available 
	 * but it is also possible to change the url parameters
	 * @param targetNode
	 */
	public void dispatchRequest(INode targetNode, IPortalComponentResponse response);

	/**
	 * Dispatch browser request from on context to another. The context_off 
	 * of the current request is set to the given context_name and the request is send to 
	 * that component.
	 * Within the other request the same browser request for the same user will be available 
	 * but it is also possible to change the url parameters
	 * @param targetResource the resource the request is dispatched to
	 */
	public void dispatchRequest(IResource targetResource, IPortalComponentResponse response);

	/**
	 * We can create a IPortalRequest without a coming request.
	 * In this case we have a requestguid but no instancenumber or sessionguid.
	 * @return requestguid of the request
	 */
	public Guid getRequestGuid();
}
