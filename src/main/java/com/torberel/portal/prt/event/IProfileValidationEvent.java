package com.torberel.portal.prt.event;

import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.pom.IEvent;

import java.util.Enumeration;

/**
 * <code>IProfileValidationEvent</code> is only for portal components, that
 * are not based on <code>PortalComponent</code>  
 * 
 */
public interface IProfileValidationEvent extends IEvent {
	/**
	 * Returns the names of the properties, that have to be updated according to submitted Form
	 */
	public Enumeration getPropertyNames();
	
	/** 
	 * Returns the new value for the specified property
	 */
	public String getPropertyValue(String name);
	
	/**
	 * Sets the new value for the proeprty. @see 
	 * <ul>
	 *   <li><code>IPortalComponentProfile#validate</code></li>
	 *   <li><code>IPortalComponentProfile#update</code></li>
	 *   <li><code>IProfileValidationEvent#getComponentProfile</code></li>
	 * </ul>
	 *
	 */
	public void setPropertyValue(String name, String value);
	
	/**
	 * Sets the Error message for the specified Property, which was rejected
	 */
	public void setPropertyErrorMessage(String name, String message);
	
	/**
     * Returns the Error message for the specified Property, which was rejected
	 */
	public String getPropertyErrorMessage(String name);
	
	/**
	 * Returns the reference to the portal component profile object for the current profile event. 
	 */
	IPortalComponentProfile getComponentProfile();
	
}
