package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.component.ClientType;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.resource.IResourceInformation;
import com.torberel.portal.prt.service.hook.HookType;
import com.torberel.portal.prt.service.hook.IHook;
import com.torberel.portal.prt.session.IUserContext;

import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * this class takes the servlet request and provides several much more specific functions to get information out
 */
public interface IPortalRequest
{
  /**
   * separator for the root context names
   */
  public static final char NODE_SEPARATOR = '.';

  /**
   * used by the portal components to get an error handler
   * 
   * @return the content exception handler
   */
  public IContentExceptionHandler getContentExceptionHandler();

  /**
   * get the hook for a dedicated type
   * 
   * @param aHookType
   *          hook type which defines the data being exchanged to the hooks
   * @return the hook for the type of data
   */
  public IHook getHook(HookType aHookType);

  /**
   * create URL by developers.
   * 
   * @param anEntry
   *          the node entry giving the context to create the link in
   * @param anIViewSpec
   *          the portal component specifier
   * @param aTargetEntry
   *          the entry the event is targeted to, or null
   * @param anEvent
   *          the event fired, or null
   * @param anInitialParameters
   *          additional parameters to initialize the target view with, e.g. "tree=1&issue=hide" or null
   * @param aTargetAnchor
   *          the anchor of the target
   * @param anIsSecureLink
   *          define ths attribute if the generated link is a secure link (https)
   * @return the URL created
   */
  public String createURL(INode anEntry, String anIViewSpec, INode aTargetEntry, IPortalRequestEvent anEvent, String anInitialParameters,
      String aTargetAnchor, boolean anIsSecureLink);

  /**
   * create URL by developers.
   * 
   * @param anEntry
   *          the node entry giving the context to create the link in
   * @param anIViewSpec
   *          the portal component specifier
   * @param aTargetEntry
   *          the entry the event is targeted to, or null
   * @param anEvent
   *          the event fired, or null
   * @param anInitialParameters
   *          additional parameters to initialize the target view with, e.g. "tree=1&issue=hide" or null
   * @param anIsSecureLink
   *          define ths attribute if the generated link is a secure link (https)
   * @return the URL created
   */
  public String createURL(INode anEntry, String anIViewSpec, INode aTargetEntry, IPortalRequestEvent anEvent, String anInitialParameters,
      boolean anIsSecureLink);

  /**
   * get the root context from which the given component request is running
   * 
   * @param anIPortalComponentRequest
   *          the component request
   * @return the root context component
   */
  public IPortalComponentContext getRootContext(IPortalComponentRequest anIPortalComponentRequest);

  /**
   * get a request event from the request
   * 
   * @param anIPortalComponentRequest
   * @return the request event, or null if there was no request event provided
   */
  public IPortalRequestEvent getRequestEvent(IPortalComponentRequest anIPortalComponentRequest);

  /**
   * get the target of an event from a given request.
   * 
   * @param anIPortalComponentRequest
   * @return the component target, or null if none was provided
   */
  public INode getRequestEventTarget(IPortalComponentRequest anIPortalComponentRequest);

  /**
   * get the render mode for the current request.
   * 
   * @return the rendering mode this request is encoded in
   */
  public NodeMode getRenderMode();

  /**
   * read stateinfo (like isTree and issue) from URL
   * 
   * @return String of extra URL information
   */
  public String getExtraURLData();

  /**
   * get the user context to this request. if you modify certain aspects of the user context, you might need to change created URLs
   * accoringly
   * 
   * @return the user context
   */
  public IUserContext getUserContext();

  /**
   * @return the locale which we use for rendering and whatever
   */
  public Locale getLocale();

  /**
   * in order to differ between java server, mobile and other portal access devices
   * 
   * @return client type constants as defined in ClientType
   */
  public ClientType getClientType();

  /**
   * the theme for the active orx
   * 
   * @return active orx
   */
  public String getRequestTheme();

  /**
   * the theme for the parameter orx to use
   * 
   * @return active orx
   */
  public String getRequestTheme(IPortalComponentRequest anIPortalComponentRequest);

  /**
   * The servlet request this portal request was built from; the portal accessors here read their
   * information out of it.
   */
  public HttpServletRequest getServletRequest();

  /**
   * The servlet response that belongs to this request; portal output reaches the client through
   * it.
   */
  public HttpServletResponse getServletResponse();

  /**
   * Configuration of the servlet serving this request, as given by the servlet container.
   */
  public ServletConfig getServletConfig();

  /**
   * Ends the processing of the given component request within this portal request; the component
   * request is passed in because one portal request can hold several of them.
   */
  public void end(IPortalComponentRequest anIPortalComponentRequest);

  /**
   * Releases this request at the end of its cycle. Calls to the other accessors after this are not
   * covered by this interface.
   */
  public void destroy();


  /**
   * framework purposes only! get the name of the root context
   * 
   * @return the root context name
   */
  public String getRootContextName();

  /**
   * set the name of the root context
   * 
   * @param rootContextName
   *          the root context name
   */
  public void setRootContextName(String rootContextName);

  /**
   * add extra state data to link
   * 
   */
  public String encodeExtraData(String anUrl);

  /**
   * Builds the URL under which the given resource is served to the client. Unlike createURL, it
   * takes no node, event or secure-link flag; everything comes from the resource information.
   */
  public abstract String createResourceURL(IResourceInformation res);

}
