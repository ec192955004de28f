package com.torberel.portal.prt.service.authenticationservice;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.IComponentNode;
import com.torberel.portal.prt.session.IUserContext;

import java.security.Principal;

import javax.security.auth.callback.CallbackHandler;

/**
 * Adds portal-specific logon handling to the base authentication service: auth scheme checks by
 * name, logon iView properties and request markers.
 */
public interface IPortalAuthenticationService extends IAuthenticationService {

	/**
	 * Start of the names read as backend properties; the trailing comments mark which constants
	 * are request parameters and which are request attributes.
	 */
	public static final String REQUIRED_AUTHSCHEME = "REQUIRED_AUTHSCHEME";  // begin backend properties
	public static final String FRONTEND_TARGET_IVIEW = "com.sap.portal.prt.security.logoniview";
	public static final String RA_TARGET_IVIEW = "com.sap.portal.prt.security.raLogoniview";
	public static final String SYSTEM_MESSAGE_TARGET_IVIEW = "com.sap.portal.prt.security.systemMessage";
	public static final String LOGON_ACTION = "Logon_Action"; // parameter name
	/**
	 * Set as a request attribute to stop a redirect in the current request only.
	 */
	public static final String NO_REDIRECT_IN_THIS_REQUEST = "NO_REDIRECT_IN_THIS_REQUEST"; // request-attribute name
	public static final String ORIGINAL_URL_REDIRECT_NODE = "com.sap.portal.prt.security.redirectnode"; // request-attribute name
	public static final String LOGIN_SUBMIT = "login_submit"; // parameter name
	public static final String LOGOUT_SUBMIT = "logout_submit"; // parameter name
	
	/**
	 * Checks an auth scheme given by name rather than one taken from a component context.
	 */
	public boolean isAuthSchemeSufficient(Principal princ, String authScheme);
	
	/**
	 * Builds a JAAS callback handler for the logon of this request and node.
	 */
	public CallbackHandler getPortalSecurityHandler( IPortalComponentRequest request, IComponentNode node);
	
	/**
	 * Use the configured access logic instance to determine access.
	 */
	public Object getAccessToLogic(IPortalComponentRequest request,IPortalComponentResponse res);
	
	/**
	 * returns the authentication scheme to be set by the LoginModule.
	 */
	public String getAuthSchemeFromUser(IUserContext uc);
	
	/**
	 * Get the application alias in the Portal where you can perform 
	 * the login and logout
	 */
	public String getLogonApplicationAlias();
}
