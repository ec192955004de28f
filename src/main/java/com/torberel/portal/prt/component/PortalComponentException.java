/*
 * Exception for portal component failures that can carry the application name, component context
 * name, component class and user, and adds whichever of these are set to its message. The details
 * come either from a component request or from explicit strings through the two setDetail
 * overloads, and getMessage reads them back.
 */
package com.torberel.portal.prt.component;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.runtime.PortalRuntimeException;

public class PortalComponentException extends PortalRuntimeException {

	/**
	 * Each detail stays null until a setDetail call fills it, and null details are left out of the
	 * message.
	 */
	private String mm_componentName = null;
    private String mm_componentClass = null; 
	private String mm_userName = null;
	private String mm_applicationName = null;
    private static final long serialVersionUID = 1;

	/**
	 * @param aMessage
	 */
	public PortalComponentException(String aMessage) {
		super(aMessage);
	}
	
	/**
	 * @param aThrowable
	 */
	public PortalComponentException(Throwable aThrowable) {
		super("PortalComponentException",aThrowable);
	}
	
	
	/**
	 * @param aMessage
	 * @param aThrowable
	 */
	public PortalComponentException(String aMessage, Throwable aThrowable) {
		super(aMessage, aThrowable);
	}
	
	/**
	 * @param portalComponentRequest
	 */
	public void setDetail(IPortalComponentRequest portalComponentRequest) {
		// If any call in this chain throws, for example because getUser() or getNode() returns
		// null, the failure is only traced as a warning. Fields assigned before that point keep
		// their values and the later ones stay null.
		try {
			mm_userName = portalComponentRequest.getUser().getLogonUid();
			mm_componentName = portalComponentRequest.getComponentContext().getContextName();
			mm_componentClass = portalComponentRequest.getNode().getComponent().getClass().getName();
			mm_applicationName = portalComponentRequest.getComponentContext().getApplicationName();
		} catch (Exception e) {
			Location.getLocation("com.sap.portal.prt.runtime").traceThrowableT(Severity.WARNING, "Exception in method setDetail() of component: " + mm_componentName, e);
		}
	}

	/**
	 * @param userName
	 * @param componentName
	 * @param componentClass
	 */
	public void setDetail(String userName, String componentName, String componentClass) {
		try {
			// Null arguments keep the values already held, so this overload can add to details
			// taken from a request. It never sets the application name.
			if (userName != null) {
				mm_userName = userName;
			}
			if (componentName != null) {
				mm_componentName = componentName;
			}
			if (componentClass != null) {
				mm_componentClass = componentClass;
			}
		} catch (Exception e) {
			Location.getLocation("com.sap.portal.prt.runtime").traceThrowableT(Severity.WARNING, "Exception in method setDetail() of component: " + mm_componentName, e);
		}
	}
	
    
	@Override
	public String getMessage() {
		// Appends each non-null detail on its own CRLF line; with only user u1 set the result is
		// the base message followed by "\r\nUser : u1".
		StringBuilder messageBuilder = new StringBuilder(super.getMessage());
		if( mm_applicationName != null )
		  messageBuilder.append( "\r\nApplication name : " ).append( mm_applicationName);
        if( mm_componentName != null )
          messageBuilder.append( "\r\nComponent : " ).append( mm_componentName);
        if( mm_componentClass != null )
          messageBuilder.append( "\r\nComponent class : " ).append( mm_componentClass);
        if( mm_userName != null )
          messageBuilder.append( "\r\nUser : " ).append( mm_userName);

		return messageBuilder.toString();
	}
    
}
