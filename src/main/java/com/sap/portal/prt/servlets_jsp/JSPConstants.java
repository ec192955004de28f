package com.sap.portal.prt.servlets_jsp;

/**
 * Class JSPConstants
 */
public class JSPConstants
{

	/**
	 * URL condenser page mapping definitions
	 */
	public static final String URL_PAGE_COMPONENT = "prt:component:";
	/**
	 * URL condenser page component resources mapping definitions
	 */
	public static final String URL_PAGE_COMPONENT_RES = "prt:componentres:";
	
	/**
	 * Prefix of the name used to map tag library URIs, in the same pattern as the component
	 * prefixes.
	 */
	public static final String URL_TAGLIB_URI = "prt:taglib:";

	/**
	 * The name of the current JSP
	 */
	public static final String CURRENT_JSP_NAME = "prt.currentJspName";
}
