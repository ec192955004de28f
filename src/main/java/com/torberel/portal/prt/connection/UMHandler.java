/*
 * Resolves the user for a dispatched portal request by looking up the registry's "Authenticator"
 * once, then asking it for the logged-in user while a forced credentials-logon flag is set on the
 * request.
 */
package com.torberel.portal.prt.connection;

import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.dispatcher.IDispatcherContext;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.service.logger.SAPLogger;
import com.torberel.portal.prt.session.IUserContext;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UMHandler {

	/**
	 * Stays null until a lookup succeeds, so a failed lookup is retried on the next handleUM call.
	 */
	private IConnectionAuthenticator mm_authenticator = null;
	
	private void setupUM(){
   	
   	if (mm_authenticator != null) return;
   	   	
   	try{
			IConnectionAuthenticator authen = 
				(IConnectionAuthenticator) PortalRegistry.getInstance().lookup("Authenticator");
			// This RuntimeException is not caught by the NamingException handler and leaves
			// handleUM.
			if (authen == null) {
				throw new RuntimeException("authenticator not found!");
			} else mm_authenticator = authen;
   	}catch (NamingException ex){
      // A NamingException is only traced at debug level, so handleUM returns null.
      SAPLogger.LOC_CONNECTION.traceThrowableT(Severity.DEBUG
      , "couldn't find context Authenticator", ex);
    }
      
   }
	
	public IUserContext handleUM(IDispatcherContext context) throws Exception {
		
		this.setupUM();
				
		HttpServletResponse response = context.getServletResponse();
		HttpServletRequest request = context.getServletRequest();
		IUserContext userObject = null;
		
		if (this.mm_authenticator != null) {			
			// The flag is set just around the getLoggedInUser call.
			request.setAttribute("prt_um_force_credentials_logon", Boolean.TRUE);
			userObject = mm_authenticator.getLoggedInUser(request, response);
			request.removeAttribute("prt_um_force_credentials_logon");
		}
			
	// Null when no authenticator could be found.
	return userObject;
	
	}
	
}
