package com.torberel.portal.navigation;

import com.sap.security.api.IUser;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.session.IUserContext;

import javax.ejb.SessionContext;

/**
 * Helper service for resolving the current framework page and reading its attributes.
 */
public interface ILightningHelperService extends IService
{
	public static final String KEY = "com.sap.portal.navigation.helperservice.LightningHelperService";
    
    public IUserContext getUser(SessionContext context);
	/**
	 * This method returns attribute values from a framework page.
	 * @param attributeNames  Array of attributes names which you want to get.
	 * @param frameworkPageURL The URL of the framework page we want to get the attribute from
	 * @param user The user 
	 * @return A String array of attribute values.
	 */
    public String[] getFrameworkPageAttributesValues(String[] attributeNames, String frameworkPageURL,IUser user);
    
    public String[] getFrameworkPageAttributesValues(String[] attributeNames,IPortalComponentRequest request);
    
    /**
     * screenName receives the portal alias path from the request in the caller shown.
     */
    public String getCurrentFWPageURL(IUserContext userContext, String userAgent, String screenName);
    
}
