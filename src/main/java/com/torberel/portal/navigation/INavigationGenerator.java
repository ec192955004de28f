package com.torberel.portal.navigation;

import com.torberel.portal.prt.component.IPortalComponentRequest;

/**
 * Adds server-side portal URL builders to the client generator contract.
 */
public interface INavigationGenerator extends IClientNavigationGenerator
{

	/**
	* creates the URL for the servlet itself
	*/
	String getPortalURL(IPortalComponentRequest request, String params);

	/**
	* creates a relative  URL for the servlet itself
	*/
	String getRelativePortalURL(IPortalComponentRequest request, String params);

	
	
}
