package com.torberel.portal.prt.component;

import com.torberel.portal.prt.util.Stringable;

/**
 * this class to handle and describe portal request types
 */

public class PortalComponentRequestType extends Stringable {

	/**
	 * @param aString
	 */
	public PortalComponentRequestType(String aString) {
		// Fixed instances below cover the request kinds; each is created once at class load.
		super(aString);
	}
	
	/**
	 * the constants should be used to set the request type for the request
	 */	
	public static final PortalComponentRequestType CONTENT = new PortalComponentRequestType("CONTENT");
	
	/**
	 * Handled by a component's edit rendering, as described for createEditRequestEvent.
	 */
	public static final PortalComponentRequestType EDIT = new PortalComponentRequestType("EDIT");

	public static final PortalComponentRequestType PREVIEW = new PortalComponentRequestType("PREVIEW");

	public static final PortalComponentRequestType ABOUT = new PortalComponentRequestType("ABOUT");

	public static final PortalComponentRequestType HELP = new PortalComponentRequestType("HELP");

	public static final PortalComponentRequestType SAVE = new PortalComponentRequestType("SAVE");

	public static final PortalComponentRequestType REFRESH = new PortalComponentRequestType("REFRESH");

	public static final PortalComponentRequestType CLOSE = new PortalComponentRequestType("CLOSE");



}
