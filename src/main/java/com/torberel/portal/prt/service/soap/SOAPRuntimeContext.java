package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.security.SOAPUser;
import com.torberel.portal.prt.session.IUserContext;

/**
 * Title: SOAPRuntimeContext
 * Description: Contains data relative for the end user 
 * 
 */

public class SOAPRuntimeContext
{
	
	/**
	 * Delegates to SOAPUser for the user tied to the SOAP request being processed.
	 */
	public static IUserContext getCurrentUser()
	{
		return SOAPUser.getUser();
	}
}
