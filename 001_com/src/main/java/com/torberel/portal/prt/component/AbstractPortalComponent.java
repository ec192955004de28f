package com.torberel.portal.prt.component;

import com.sap.tc.logging.Location;
import com.torberel.portal.prt.event.IPortalComponentEvent;
import com.torberel.portal.prt.event.IPortalRequestEvent;
import com.torberel.portal.prt.pom.EventType;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**              
 * <B>Purpose:</B>  A simple abstract base class for portal components that implements a
 * number of methods of the IPortalComponent interface. It defines a common execution
 * model of portal components.                                                          <BR> 
 * It is developer's responsibility to decide which one of the methods are required to be
 * overwritten.                                                                         <BR>
 */
public abstract class AbstractPortalComponent 
  implements IPortalComponent, IPortalComponentInit, IEventListenerComponent
{
  /**
   * These are the exact parameter lists the reflective handler lookups require: do<Mode>(request,
   * response), do<Event>(request, component event) and do<Event>(request, request event).
   */
  private static final Class[] ComponentServiceFormalParams = { IPortalComponentRequest.class, IPortalComponentResponse.class };
  private static final Class[] ComponentEventHandlerFormalParams = { IPortalComponentRequest.class, IPortalComponentEvent.class };
  private static final Class[] RequestEventHandlerFormalParams = { IPortalComponentRequest.class, IPortalRequestEvent.class };


  private static final Location location = Location.getLocation(AbstractPortalComponent.class.getPackage().getName());
  /**
   * A profile property. When it is "true", the node is marked as XHTML compliant.
   */
  private static final String portalAppXMLXHTMLCompliancePropertyName = "com.sap.portal.prt.xhtml.compliant";  

  /**
   * Destroys component.
   */
  public void destroy() {
  }

  /**
   * Old init method. Retained for compatibility reasons.
   */
  public void init() {
  }

  /**
   * Initializes the component with the given initialization context by passing
   * its component configuration to init(IPortalComponentConfig).
   */
  public void init(IPortalComponentInitContext initContext) throws PortalComponentException {
    // Subclasses that override init(IPortalComponentConfig) are reached through this method.
    init(initContext.getComponentConfig());
  }

  /**
   * Initializes the component with the given configuration. Does nothing by default.
   */
  public void init(IPortalComponentConfig config) throws PortalComponentException {
  }

  /**
   * Method that decides where to dispatch controll to the different request 
   * handlers of the component (by creating and thus invoking a specific handler
   * for each request.
   */
  public void service(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse) throws PortalComponentException {
  	
  	NodeMode nodeMode = aRequest.getNode().getNodeMode();

    /* Set XHTML compliance flag in order to enable the JSF visualization at a later point */
    IPortalComponentProfile profile = aRequest.getComponentContext(nodeMode).getProfile();
    String xhtmlComplianceProperty = profile.getProperty(portalAppXMLXHTMLCompliancePropertyName);
    // Any casing of "true" sets the marker. Other values leave the node untouched.
    if ((xhtmlComplianceProperty != null) && ("true".equalsIgnoreCase(xhtmlComplianceProperty))) {
      INode portal = aRequest.getNode();
      portal.putValue("isXHTMLCompliant", "isXHTMLCompliant");
    }

    // Fixed modes and request types are served first. The reflective lookup runs only when none of
    // them matches.
    if(serviceDeprecated(aRequest, aResponse, nodeMode)) {
      return;
    }
    //otherwise dispatch by reflection to a public do<Mode> method, falling back to doContent
    
    String modeName = nodeMode.toString();
    boolean success = false;
    if(modeName != null && modeName.length() > 0)
    {
    	// For example, mode "myMode" gives "doMyMode". getMethod finds only public methods,
    	// including inherited ones.
    	String methodName = "do" + Character.toUpperCase(modeName.charAt(0)) + modeName.substring(1);
    	try
    	{
    		Method theMethod = this.getClass().getMethod(methodName, ComponentServiceFormalParams);
    		if(theMethod != null)
    		{
    			theMethod.invoke(this, new Object[] {aRequest, aResponse});
    			success = true;
    		}
    	}
    	catch(InvocationTargetException ite)
    	{
    		// Exceptions thrown by the handler itself propagate wrapped. Lookup or access failures
    		// are only traced and fall back to doContent.
    		throw new PortalRuntimeException(ite.getTargetException());    		
    	}
    	catch (Exception e)
    	{
    		location.traceThrowableT(400,"exception in service method of AbstractPortalComponent",e);
    	}
    }
    if(!success)
    {
      this.doContent(aRequest, aResponse);
    }
  }
  
  private boolean serviceDeprecated(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse, NodeMode nodeMode) {
    // Checks run in this order, and each accepts a matching request type or a matching node mode.
    // The first hit wins, so an EDIT request in HELP mode runs doEdit.
    if (aRequest.getRequestType() == PortalComponentRequestType.PREVIEW ||
        nodeMode == NodeMode.PREVIEW_MODE) {
    	
      doPreview(aRequest, aResponse);
      return true;
    }
    if (aRequest.getRequestType() == PortalComponentRequestType.EDIT ||
        nodeMode == NodeMode.EDIT_MODE) {
      doEdit(aRequest, aResponse);
    	
      return true;
    }
    if (aRequest.getRequestType() == PortalComponentRequestType.ABOUT ||
        nodeMode == NodeMode.ABOUT_MODE) {
      doAbout(aRequest, aResponse);
      return true;
    }
    if (aRequest.getRequestType() == PortalComponentRequestType.HELP ||
        nodeMode == NodeMode.HELP_MODE) {
      doHelp(aRequest, aResponse);
      return true;
    }
    if (aRequest.getRequestType() == PortalComponentRequestType.REFRESH ||
        nodeMode == NodeMode.REFRESH_MODE) {
      doRefresh(aRequest, aResponse);
      return true;
    }
    // Unlike the checks above, this one needs both the CONTENT request type and the default mode.
    if (aRequest.getRequestType() == PortalComponentRequestType.CONTENT &&
        nodeMode == NodeMode.DEFAULT_MODE) {
      doContent(aRequest, aResponse);
      return true;
    }
    return false;
    
  }

  /**
   * Generates the HMTL response for the CONTENT request method and transfers the
   * data to the supplied response object.
   */
  protected abstract void doContent(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse);

  /**
   * Generates the HTML response for the PREVIEW request method and transfers the
   * data to the supplied response object.
   */
  protected void doPreview(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse) {
    doContent(aRequest, aResponse);
  }

  /**
   * Generates the HTML response for the ABOUT request method and transfers the
   * data to the supplied response object.
   */
  protected void doAbout(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse) {
    // "n.a." is shown when there is no context. Both names are HTML-escaped before writing.
    IPortalComponentContext context = aRequest.getComponentContext();
    String componentName = "n.a.";
    String contextName = "n.a.";
    if (context != null) {
      componentName = context.getComponentName();
      contextName = context.getContextName();
    }
    aResponse.write("<p>Name: " + StringUtils.escapeToHTML(componentName) + "</p>");
    aResponse.write("<p>Context: " + StringUtils.escapeToHTML(contextName) + "</p>");
  }
  
  
  

  /**
   * Generates the HTML response for the HELP request method and transfers the
   * data to the supplied response object.
   */
  protected void doHelp(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse) {
    doContent(aRequest, aResponse);
  }

  /**
   * Generates the HTML response for the EDIT request method and transfers the
   * data to the supplied response object.
   */
  protected void doEdit(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse) {
    //First see if we have to delegate
    IPortalComponent personalizer = getPersonalizationDelegate(aRequest);
    // The delegate is served only if its own class declares doEdit, since getDeclaredMethod
    // ignores inherited methods. Otherwise nothing is written and the miss is only traced.
    if(personalizer !=  null) {
      //Only delegate if the personalizer declares its own doEdit
      Class personalizerClass = personalizer.getClass();
      
      try{
      	personalizerClass.getDeclaredMethod("doEdit", ComponentServiceFormalParams);  
        personalizer.service(aRequest,aResponse);
      }
      catch(NoSuchMethodException nsme) {
    	location.traceThrowableT(400,"exception in doEdit method of AbstractPortalComponent",nsme);
      }
      
    } else {
      //just do default edit implementation (in the node's mode)
      this.doContent(aRequest, aResponse);
    }
    
  }

  /**
   * Generates the HTML response for the REFRESH request method and transfers the
   * data to the supplied response object.
   */
  protected void doRefresh(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse) {
    doContent(aRequest, aResponse);
  }

  /**
   * this is an abstract implementation of this interface method. 
   * events specific for this interface will be repackaged and
   * redirected to handle* methods
   */
  public void handleEvent(IPortalComponentRequest aRequest,
                          IEvent anEvent) {
                            
    // Types not listed here are ignored. The casts assume component and request events implement
    // the matching event interfaces; otherwise a ClassCastException is thrown.
    if(anEvent.getType() == EventType.ON_NODE_READY_EVENT){
      doOnNodeReady(aRequest, anEvent);
    } else if(anEvent.getType() == EventType.ON_NODE_REMOVE_EVENT){
      doOnNodeRemove(aRequest, anEvent);
    } else if(anEvent.getType() == EventType.ON_POM_READY_EVENT){
      doOnPOMReady(aRequest, anEvent);
    } else if(anEvent.getType() == EventType.BEFORE_CONTENT_EVENT){
      doBeforeContent(aRequest, anEvent);
    } else if(anEvent.getType() == EventType.AFTER_CONTENT_EVENT){
      doAfterContent(aRequest, anEvent);
    } else if(anEvent.getType() == EventType.COMPONENT_EVENT){
    	handleComponentEvent(aRequest,(IPortalComponentEvent)anEvent);
    } else if(anEvent.getType() == EventType.REQUEST_EVENT){
    	handleRequestEvent(aRequest,(IPortalRequestEvent)anEvent);
    }
  }

  /**
   * event specific bypass
   */
  protected void doOnNodeReady(IPortalComponentRequest aRequest, IEvent anEvent){}
  /**
   * event specific bypass
   */
  protected void doOnNodeRemove(IPortalComponentRequest aRequest, IEvent anEvent){}
  /**
   * event specific bypass
   */
  protected void doOnPOMReady(IPortalComponentRequest aRequest, IEvent anEvent){}
  /**
   * event specific bypass
   */
  protected void doBeforeContent(IPortalComponentRequest aRequest, IEvent anEvent){}
  /**
   * event specific bypass
   */
  protected void doAfterContent(IPortalComponentRequest aRequest, IEvent anEvent){}
  
   /**
   * event specific bypass
   */
  protected void doRequestEvent(IPortalComponentRequest aRequest, IPortalRequestEvent anEvent){}
  
   /**
   * event specific bypass
   */
  protected void doComponentEvent(IPortalComponentRequest aRequest, IPortalComponentEvent anEvent){}

  /*Additional features*/
  /**
   * Default implementation interprets the property "ValidityPeriod"
   * in the component's profile as lifetime value (in milliseconds).
   */
  public boolean hasExpired(IPortalComponentRequest aRequest,
                            long creationTime,
                            long currentTime) {
    // Any failure, such as a missing context or a non-numeric value, is traced and treated as not
    // expired.
    try {
      IPortalComponentContext context = aRequest.getComponentContext();
      IPortalComponentProfile profile = context.getProfile();
      String validityPeriodString = profile.getProperty("ValidityPeriod");
      if(validityPeriodString == null) {
        return false;
      }
      long validityPeriod = Long.parseLong(validityPeriodString);
      // A negative period never expires. For example, with a period of 60000, creation at 1000 and
      // current time 61000, the age is 60000 and not expired; at 61001 it has expired.
      if(validityPeriod < 0) {
        return false;
      }
      if(currentTime - creationTime <= validityPeriod) {
        return false;
      }
      return true;
    }
    catch(Exception e) {
        location.traceThrowableT(400,"exception in hasExpired method of AbstractPortalComponent",e);
    }
    return false;
  }

  /**
   * Default implementation interprets the property "CachingLevel"
   * in the component's profile. If is is undefined, CachingLevel.SESSION 
   * is assumed.
   */
  public CachingLevel getCachingLevel(IPortalComponentRequest request) {
    IPortalComponentContext context = request.getComponentContext();
    IPortalComponentProfile profile = context.getProfile();
    String levelString = profile.getProperty("CachingLevel");
    if(levelString != null) {
      // When the property is absent, session-level caching is used.
      return CachingLevel.parse(levelString);
    }
    return CachingLevel.SESSION;
  }

  /**
   * Default implementation returns null.
   */
  public String getCacheDiscriminant(IPortalComponentRequest request) {
    return null;
  }

/**
 * This is an implementation of the handleEditData event.
 * The event in question is handled by the associated personalization
 * delegate component. 
 */
  public void doHandleEditData(IPortalComponentRequest aRequest,
                          IPortalRequestEvent anEvent) {
    // Delegates that do not implement IEventListenerComponent, including a null delegate, receive
    // nothing.
    IPortalComponent personalizer = getPersonalizationDelegate(aRequest);
    
    //Here call the event listener interface, because this is strictly specific to this method handling event
    if(personalizer instanceof IEventListenerComponent){
      ((IEventListenerComponent)personalizer).handleEvent(aRequest,anEvent);
    } 
  }

  /**
   * Determine, if a specific component shall be used as a defined target for
   * personalization. This can be the component itself or a different component.
   * The choice depends on the request data.
   */
  private IPortalComponent getPersonalizationDelegate(IPortalComponentRequest aRequest) {
    // Lookup order is an instance in the servlet request attribute, then a class name in the
    // profile, then the runtime default.
    String delegateClassName = null;
    
    //(1) Check for a delegate instance stored in the servlet request
    IPortalComponent rc = (IPortalComponent)aRequest.getServletRequest().getAttribute("PersonalizationClass");
    if(rc != null) {
      return rc;
    }

    //(2) Access the component profile
    IPortalComponentContext context = aRequest.getComponentContext();
    IPortalComponentProfile profile = context.getProfile();


    //(3) Look for personalization class
    delegateClassName = profile.getProperty("PersonalizationClass");
    if(delegateClassName != null){

      //(4) Create personalization class instance
      try{
        // The class is loaded through this component's class loader and needs a public no-argument
        // constructor. A new instance is created on every call, and load failures are rethrown as
        // PortalComponentException.
        Class delegateClass = Class.forName(delegateClassName, true, this.getClass().getClassLoader());
        rc = (IPortalComponent)delegateClass.newInstance();
        return rc;
      }
      catch(Exception e) {
        throw new PortalComponentException("Failed to load personalization delegate " + delegateClassName, e);
      }
    }

    return PortalRuntime.getRuntimeResources().getDefaultPersonalizationDelegate();
  }
  
  
   private void handleComponentEvent(IPortalComponentRequest aRequest,IPortalComponentEvent aComponentEvent) 
  {   
  	 String eventName = aComponentEvent.getName();  
  	 boolean called = false;  	
  	
  	if(eventName != null && eventName.length() > 0)
  	{
  		String methodName = "do" + Character.toUpperCase(eventName.charAt(0)) + eventName.substring(1);
  		
  		try
  		{
  			// getDeclaredMethod looks only at the concrete class, not superclasses. If the handler
  			// throws or cannot be accessed, the exception is swallowed and doComponentEvent runs
  			// as well.
  			Method theMethod = this.getClass().getDeclaredMethod(methodName, ComponentEventHandlerFormalParams);
  			if(theMethod != null)
  			{
  				called = true;
  				theMethod.invoke(this, new Object[] {aRequest, aComponentEvent});
  			}
  		}
  		catch(NoSuchMethodException nsme)
  		{
  			called = false;
  		}
  		catch(InvocationTargetException ite)
  		{
  			called = false;
  		}
  		catch(IllegalAccessException iae)
  		{
  			called = false;
  		}
  	}
  	
  	if (!called)
  	{
  		doComponentEvent(aRequest,aComponentEvent);
  	}  	
  }
  	
  
	private void handleRequestEvent(IPortalComponentRequest aRequest,IPortalRequestEvent aRequestEvent) {
		 String eventName = aRequestEvent.getName();  
	  	boolean called = false;  	
	  	
		//only public methods are looked up
	  	 	if(eventName != null && eventName.length() > 0){
	  		String methodName = "do" + Character.toUpperCase(eventName.charAt(0)) + eventName.substring(1);
	  		
	  		try {
	  			// Only public methods are found, inherited ones included. Failures are traced, and
	  			// doRequestEvent runs whenever invoke did not complete.
	  			Method theMethod = this.getClass().getMethod(methodName, RequestEventHandlerFormalParams);
	  			if(theMethod != null)
	  			{
	  					theMethod.invoke(this, new Object[] {aRequest, aRequestEvent});
	  					called = true;
	  			}
	  		}
	  		catch(NoSuchMethodException nsme){	
	    	location.traceThrowableT(400,"exception in handleRequestEvent method of AbstractPortalComponent",nsme);	
	  		}
	  		catch(InvocationTargetException ite){	   	
	    	location.traceThrowableT(400,"exception in handleRequestEvent method of AbstractPortalComponent",ite);	    	  
	  		}
	  		catch(IllegalAccessException iae){	
	    	location.traceThrowableT(400,"exception in handleRequestEvent method of AbstractPortalComponent",iae);	    	
	  		}
	  	}
	  	if (!called) {
	  		doRequestEvent(aRequest,aRequestEvent);
	  	}  		
	}
  }
