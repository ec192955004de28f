package com.torberel.portal.prt.component;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.event.IPortalComponentEvent;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.pom.EventType;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.util.DeprecatedStringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * @sapdevelopercomments
 *        This is an implementation class for the com.torberel.portal.prt.component.IPortalComponent interface.
 **/
public abstract class AbstractPortalComponent
  implements IPortalComponent, IPortalComponentInit, IEventListenerComponent
{
  private static final Class[] ComponentServiceFormalParams =
  {
    IPortalComponentRequest.class, IPortalComponentResponse.class
  };
  private static final Class[] ComponentEventHandlerFormalParams =
  {
    IPortalComponentRequest.class, IPortalComponentEvent.class
  };
  private static final Class[] RequestEventHandlerFormalParams =
  {
    IPortalComponentRequest.class, IPortalRequestEvent.class
  };
  private static final Location location = Location.getLocation(AbstractPortalComponent.class.getPackage().getName());
  private static final String PORTAL_APP_XMLXHTML_COMPLIANCE_PROPERTY_NAME = "com.sap.portal.prt.xhtml.compliant";
  private static final String PORTAL_APP_HTML5_COMPLIANCE_PROPERTY_NAME = "com.sap.portal.prt.html5.compliant";

  /**
   * @sapdevelopercomments
   *        This method is called when this portal component
   *      is to be destroyed.  The default implementation does nothing.
   **/
  public void destroy() {}

  /**
   * @sapdevelopercomments
   *        Use the init(IPortalComponentInitContext) method instead.
   *      The default implementation does nothing.
   **/
  public void init() {}

  /**
   * @sapdevelopercomments
   *         This method calls init(IPortalComponentConfig) with the
   *       component configuration of the given IPortalComponentInitContext.
   **/
  public void init(IPortalComponentInitContext context)
    throws PortalComponentException
  {
    // This is the path the runtime should use; it forwards only the component configuration to the
    // older init.
    init(context.getComponentConfig());
  }

  /**
   * @sapdevelopercomments
   *         Use init(IPortalComponentInitContext) instead.
   *       This method initializes this component with a configuration object.
   *       The default implementation does nothing.
   */
  public void init(IPortalComponentConfig config)
    throws PortalComponentException
  {
  }

  /**
   * @sapdevelopercomments
   *        This method is the request processor default implementation. You must implement
   *       at least the abstract method doContent(aRequest,aResponse); the other
   *       do-methods fall back to it by default.
   */
  public void service(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse)
    throws PortalComponentException
  {
    NodeMode nodeMode = aRequest.getNode().getNodeMode();
    // The profile is read for the current node mode, so the flag can differ between modes.
    String xhtmlComplianceProperty = aRequest.getComponentContext(nodeMode).getProfile().getProperty("com.sap.portal.prt.xhtml.compliant");
    // The match ignores case, so "TRUE" also sets the marker. Any other value leaves the node
    // unmarked, not explicitly set to false.
    if ((xhtmlComplianceProperty != null) && ("true".equalsIgnoreCase(xhtmlComplianceProperty)))
    {
      // The key itself is the marker; the stored value just repeats the key.
      aRequest.getNode().putValue("isXHTMLCompliant", "isXHTMLCompliant");
    }
    String html5ComplianceProperty = aRequest.getComponentContext(nodeMode).getProfile().getProperty("com.sap.portal.prt.html5.compliant");
    if ((html5ComplianceProperty != null) && ("true".equalsIgnoreCase(html5ComplianceProperty)))
    {
      aRequest.getNode().putValue("isHTML5Compliant", "isHTML5Compliant");
    }
    // The fixed modes are handled here first, so the reflective lookup below only runs for node
    // modes that serviceDeprecated does not recognise, or for a CONTENT request whose node mode is
    // not DEFAULT_MODE.
    if (serviceDeprecated(aRequest, aResponse, nodeMode)) {
      return;
    }
    String modeName = nodeMode.toString();
    boolean success = false;
    if ((modeName != null) && (modeName.length() > 0))
    {
      // The mode name becomes a handler name: a mode string "custom" gives "doCustom". An empty or
      // null name skips the lookup and goes straight to doContent.
      String methodName = "do" + Character.toUpperCase(modeName.charAt(0)) + modeName.substring(1);
      try
      {
        // getMethod finds only public methods, inherited ones included. A protected doX override
        // is not found, so the NoSuchMethodException is traced and the request falls back to
        // doContent.
        Method theMethod = getClass().getMethod(methodName, ComponentServiceFormalParams);
        if (theMethod != null)
        {
          theMethod.invoke(this, new Object[] { aRequest, aResponse });
          success = true;
        }
      }
      catch (InvocationTargetException e)
      {
        // An exception thrown inside the handler is rethrown wrapped in a runtime exception.
        // Lookup and access failures are only traced, and the request then falls back to
        // doContent.
        throw new PortalRuntimeException(e.getTargetException());
      }
      catch (Exception e)
      {
        location.traceThrowableT(Severity.WARNING, "exception in service method of AbstractPortalComponent", e);
      }
    }
    if (!success) {
      doContent(aRequest, aResponse);
    }
  }

  /**
   *    Dispatches on the legacy request type or the node mode.
   *    Returns true if the request was handled.
   */
  private boolean serviceDeprecated(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse, NodeMode nodeMode)
  {
    // Either the legacy request type or the node mode selects a handler. The checks run in order,
    // so a request that matches PREVIEW in one and EDIT in the other goes to doPreview.
    if ((aRequest.getRequestType() == PortalComponentRequestType.PREVIEW) || (nodeMode == NodeMode.PREVIEW_MODE))
    {
      doPreview(aRequest, aResponse);
      return true;
    }
    if ((aRequest.getRequestType() == PortalComponentRequestType.EDIT) || (nodeMode == NodeMode.EDIT_MODE))
    {
      doEdit(aRequest, aResponse);
      return true;
    }
    if ((aRequest.getRequestType() == PortalComponentRequestType.ABOUT) || (nodeMode == NodeMode.ABOUT_MODE))
    {
      doAbout(aRequest, aResponse);
      return true;
    }
    if ((aRequest.getRequestType() == PortalComponentRequestType.HELP) || (nodeMode == NodeMode.HELP_MODE))
    {
      doHelp(aRequest, aResponse);
      return true;
    }
    if ((aRequest.getRequestType() == PortalComponentRequestType.REFRESH) || (nodeMode == NodeMode.REFRESH_MODE))
    {
      doRefresh(aRequest, aResponse);
      return true;
    }
    // Unlike the modes above, CONTENT needs both conditions: a CONTENT request in a non-default
    // mode is passed on to the reflective dispatch.
    if (((aRequest.getRequestType() == PortalComponentRequestType.CONTENT) && (nodeMode == NodeMode.DEFAULT_MODE)))
    {
      doContent(aRequest, aResponse);
      return true;
    }
    return false;
  }

  protected abstract void doContent(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse);

  protected void doPreview(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse)
  {
    doContent(aRequest, aResponse);
  }

  /**
   * @sapdevelopercomments
   *         Writes the HTML-escaped component name and context name.
   */
  protected void doAbout(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse)
  {
    // This uses the context without a node mode, unlike service. A null context leaves both names
    // as "n.a.".
    IPortalComponentContext context = aRequest.getComponentContext();
    String componentName = "n.a.";
    String contextName = "n.a.";
    if (context != null)
    {
      componentName = context.getComponentName();
      contextName = context.getContextName();
    }
    // The names are escaped before they are embedded in the HTML output.
    aResponse.write("<p>Name: " + DeprecatedStringUtils.escapeToHTML(componentName) + "</p>");
    aResponse.write("<p>Context: " + DeprecatedStringUtils.escapeToHTML(contextName) + "</p>");
  }

  protected void doHelp(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse)
  {
    doContent(aRequest, aResponse);
  }

  protected void doEdit(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse)
  {
    IPortalComponent delegateComponent = getPersonalizationDelegate(aRequest);
    if (delegateComponent != null)
    {
      Class c = delegateComponent.getClass();
      try
      {
        // The delegate is served only if its own class declares doEdit; an inherited doEdit does
        // not count. If it has none, the failure is traced and nothing is written to the response.
        c.getDeclaredMethod("doEdit", ComponentServiceFormalParams);
        // The delegate's service performs its own mode dispatch for this request.
        delegateComponent.service(aRequest, aResponse);
      }
      catch (NoSuchMethodException e)
      {
        location.traceThrowableT(Severity.WARNING, "exception in doEdit method of AbstractPortalComponent", e);
      }
    }
    else
    {
      // Edit mode renders the normal content only when no delegate at all is available.
      doContent(aRequest, aResponse);
    }
  }

  protected void doRefresh(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse)
  {
    doContent(aRequest, aResponse);
  }

  /**
   * @sapdevelopercomments
   *         This method receives the events defined
   *       in {@link com.torberel.portal.prt.pom.EventType}. Depending
   *       on the event type, the matching handler method is invoked on
   *       the event.
   **/
  public void handleEvent(IPortalComponentRequest request, IEvent event)
  {
    if (event.getType() == EventType.ON_NODE_READY_EVENT) {
      doOnNodeReady(request, event);
    } else if (event.getType() == EventType.ON_NODE_REMOVE_EVENT) {
      doOnNodeRemove(request, event);
    } else if (event.getType() == EventType.ON_POM_READY_EVENT) {
      doOnPOMReady(request, event);
    } else if (event.getType() == EventType.BEFORE_CONTENT_EVENT) {
      doBeforeContent(request, event);
    } else if (event.getType() == EventType.AFTER_CONTENT_EVENT) {
      doAfterContent(request, event);
    } else if (event.getType() == EventType.COMPONENT_EVENT) {
      // The cast depends on COMPONENT_EVENT events being IPortalComponentEvent instances; any
      // other event raises ClassCastException.
      handleComponentEvent(request, (IPortalComponentEvent) event);
    } else if (event.getType() == EventType.REQUEST_EVENT) {
      // The same applies to REQUEST_EVENT events and IPortalRequestEvent. Event types not listed
      // here are ignored.
      handleRequestEvent(request, (IPortalRequestEvent) event);
    }
  }

  /**
   * @sapdevelopercomments
   *         Called for the ON_NODE_READY_EVENT. Does nothing by default.
   **/
  protected void doOnNodeReady(IPortalComponentRequest request, IEvent event) {}

  /**
   * @sapdevelopercomments
   *         Called for the ON_NODE_REMOVE_EVENT. Does nothing by default.
   **/
  protected void doOnNodeRemove(IPortalComponentRequest request, IEvent event) {}

  /**
   * @sapdevelopercomments
   *         Called for the ON_POM_READY_EVENT. Does nothing by default.
   **/
  protected void doOnPOMReady(IPortalComponentRequest request, IEvent event) {}

  /**
   * @sapdevelopercomments
   *         Called for the BEFORE_CONTENT_EVENT. Does nothing by default.
   **/
  protected void doBeforeContent(IPortalComponentRequest request, IEvent event) {}

  /**
   * @sapdevelopercomments
   *         Called for the AFTER_CONTENT_EVENT. Does nothing by default.
   **/
  protected void doAfterContent(IPortalComponentRequest request, IEvent event) {}

  protected void doRequestEvent(IPortalComponentRequest aRequest, IPortalRequestEvent event) {}

  protected void doComponentEvent(IPortalComponentRequest aRequest, IPortalComponentEvent event) {}

  /**
   * @sapdevelopercomments
   *         This method can be overwritten by the implementing class to define
   *       an invalidation period of the latest rendering. By default the
   *       profile property ValidityPeriod is used.
   **/
  public boolean hasExpired(IPortalComponentRequest request, long creationTime, long currentTime)
  {
    try
    {
      String validityPeriodString = request.getComponentContext().getProfile().getProperty("ValidityPeriod");
      if (validityPeriodString == null)
      {
        return false;
      }
      // A non-numeric value throws here; the catch traces it and reports the content as not
      // expired.
      long validityPeriod = Long.parseLong(validityPeriodString);
      // A negative period means the rendering never expires.
      if (validityPeriod < 0L) {
        return false;
      }
      // The age is compared in the caller's time units. For example, creation 1000, current 1500
      // and period 600 give an age of 500, which is not expired; with a period of 400 it would be.
      if (currentTime - creationTime <= validityPeriod)
      {
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      location.traceThrowableT(Severity.WARNING, "exception in hasExpired method of AbstractPortalComponent", e);
    }
    return false;
  }

  /**
   * @sapdevelopercomments
   *         This method can be overwritten by the implementing class to define
   *       the caching behaviour for this component.
   **/
  public CachingLevel getCachingLevel(IPortalComponentRequest request)
  {
    String levelString = request.getComponentContext().getProfile().getProperty("CachingLevel");
    if (levelString != null)
    {
      // Only a present property is parsed; how an unknown value is handled is up to
      // CachingLevel.parse.
      return CachingLevel.parse(levelString);
    }
    // Without a CachingLevel property, caching is per session.
    return CachingLevel.SESSION;
  }

  /**
   * @sapdevelopercomments
   *         This method can be overwritten by the implementing class to define
   *       the cache discriminant for this component. Returns null by default.
   **/
  public String getCacheDiscriminant(IPortalComponentRequest request)
  {
    return null;
  }

  public void doHandleEditData(IPortalComponentRequest request, IPortalRequestEvent event)
  {
    IPortalComponent delegateComponent = getPersonalizationDelegate(request);
    // Only delegates that accept events receive the edit-data event; any other delegate is skipped
    // without notice.
    if ((delegateComponent instanceof IEventListenerComponent)) {
      ((IEventListenerComponent)delegateComponent).handleEvent(request, event);
    }
  }

  private IPortalComponent getPersonalizationDelegate(IPortalComponentRequest request)
  {
    String delegateClassName = null;
    // A delegate stored on the servlet request takes precedence over the profile property. A
    // delegate named by the property is created anew on every call.
    IPortalComponent delegateInstance = (IPortalComponent)request.getServletRequest().getAttribute("PersonalizationClass");
    if (delegateInstance != null) {
      return delegateInstance;
    }
    IPortalComponentContext context = request.getComponentContext();
    IPortalComponentProfile profile = context.getProfile();

    delegateClassName = profile.getProperty("PersonalizationClass");
    if (delegateClassName != null)
    {
      try
      {
        // The class is loaded through this component's own class loader. Any load, cast or
        // instantiation failure becomes a PortalComponentException naming the class.
        Class delegateClass = Class.forName(delegateClassName, true, getClass().getClassLoader());
        return (IPortalComponent)delegateClass.newInstance();
      }
      catch (Exception e)
      {
        throw new PortalComponentException("Failed to load personalization delegate " + delegateClassName, e);
      }
    }
    // With neither an attribute nor a property set, the runtime's default delegate is used.
    return PortalRuntime.getRuntimeResources().getDefaultPersonalizationDelegate();
  }

  private void handleComponentEvent(IPortalComponentRequest aRequest, IPortalComponentEvent aComponentEvent)
  {
    String eventName = aComponentEvent.getName();

    boolean called = false;
    if ((eventName != null) && (eventName.length() > 0))
    {
      String methodName = "do" + Character.toUpperCase(eventName.charAt(0)) + eventName.substring(1);
      try
      {
        // getDeclaredMethod looks only at the concrete class, not at superclasses. It also finds
        // non-public methods, but invoking an inaccessible one raises IllegalAccessException and
        // falls back.
        Method theMethod = getClass().getDeclaredMethod(methodName, ComponentEventHandlerFormalParams);
        if (theMethod != null)
        {
          called = true;
          // The flag is set before invoking; lookup and access failures clear it. An exception
          // from the handler is traced, and doComponentEvent does not run after it.
          theMethod.invoke(this, new Object[] { aRequest, aComponentEvent });
        }
      }
      catch (NoSuchMethodException nsme)
      {
        called = false;
      }
      catch (InvocationTargetException ite)
      {
        location.traceThrowableT(Severity.WARNING, "exception in handleComponentEvent method of AbstractPortalComponent", ite);
      }
      catch (IllegalAccessException iae)
      {
        called = false;
      }
    }
    if (!called) {
      doComponentEvent(aRequest, aComponentEvent);
    }
  }

  private void handleRequestEvent(IPortalComponentRequest request, IPortalRequestEvent requestEvent)
  {
    String eventName = requestEvent.getName();

    boolean called = false;
    if ((eventName != null) && (eventName.length() > 0))
    {
      String methodName = "do" + Character.toUpperCase(eventName.charAt(0)) + eventName.substring(1);
      try
      {
        // Only public methods are found here, inherited ones included. A lookup failure, an access
        // failure and an exception from the handler are each traced, and doRequestEvent runs
        // instead.
        Method theMethod = getClass().getMethod(methodName, RequestEventHandlerFormalParams);
        if (theMethod != null)
        {
          theMethod.invoke(this, new Object[] { request, requestEvent });
          called = true;
        }
      }
      catch (NoSuchMethodException nsme)
      {
        location.traceThrowableT(Severity.WARNING, "exception in handleRequestEvent method of AbstractPortalComponent", nsme);
      }
      catch (InvocationTargetException ite)
      {
        location.traceThrowableT(Severity.WARNING, "exception in handleRequestEvent method of AbstractPortalComponent", ite);
      }
      catch (IllegalAccessException iae)
      {
        location.traceThrowableT(Severity.WARNING, "exception in handleRequestEvent method of AbstractPortalComponent", iae);
      }
    }
    if (!called) {
      doRequestEvent(request, requestEvent);
    }
  }
}
