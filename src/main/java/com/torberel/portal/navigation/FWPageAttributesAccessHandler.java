/*
 * Reads framework page attributes for the current request and stores single string properties in a
 * shared string hashtable. To read an attribute, it resolves a path name from a request attribute
 * or a cookie. It asks the lightning helper service for the current framework page URL for that
 * user, user agent and path, then reads one attribute from that page. put and get each fetch a
 * table from the hashtable factory on every call. Failures are logged and turned into a null
 * result or a skipped store instead of being thrown.
 */
package com.torberel.portal.navigation;

import com.sap.engine.session.data.share.Hashtable;
import com.sap.engine.session.data.share.HashtableFactory;
import com.sap.security.api.IUser;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.ServiceException;
import com.torberel.portal.prt.session.IUserContext;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class FWPageAttributesAccessHandler {
	
	private static final Location logger = Location.getLocation(FWPageAttributesAccessHandler.class);
	
	public void storeSingleProperty(String attrName, String attrVal ){
		put(attrName, attrVal);
		
	}
	
	/**
	 * When no table is available it only logs; any exception from storing is logged at warning
	 * level and swallowed.
	 */
	private static void put(String key, String value)
	{
			try{
				Hashtable table=getHashtableStorage();
				if(table!=null)
					table.put(key, value);	
				else
				{
					if (logger.beDebug())
						logger.debugT("FWPageAttributesAccessHandler.put"+" - recieved null storage table can't store key "+key+" and value "+value);
				}
			}catch(Exception e)
			{
				logger.traceThrowableT(Severity.WARNING, "FWPageAttributesAccessHandler"+" - Failed to store key "+key+" and value "+value+" on user context",e);  				
			}
		
	}
	
	/**
	 * Returns null when no table is available, when the key is absent, or when the lookup or the
	 * String cast throws.
	 */
	public static String get(String key)
	{
		String value=null;
		try{
			Hashtable table=getHashtableStorage();
			if(table!=null)
				value=(String)table.get(key);
			else
			{
				if (logger.beDebug())
					logger.debugT("FWPageAttributesAccessHandler.get"+" - recieved null storage table can't get value for key "+key);
			}
		}catch(Exception e)
		{
			logger.traceThrowableT(Severity.WARNING, "FWPageAttributesAccessHandler - Failed to get value from key "+key, e);
			
		}
		return value;
	}

	
	
	private static Hashtable getHashtableStorage()
	{
		Hashtable table=null;
	    // The factory is given the class loader of the user API interface.
	    ClassLoader userClassLoader = com.sap.security.api.IUser.class.getClassLoader();
		try {
			table=HashtableFactory.createStringHashtable(userClassLoader);
		} catch (Exception e) {
			logger.traceThrowableT(Severity.WARNING, "Failed to createHashtable",e);
		}
		
        return table;
	}	
	
	
	public static String getFrameworkPageAttributeValue(IPortalComponentRequest pcReq, String attributeName)
	 {
		String attributeValue = null; 
		HttpServletRequest request=pcReq.getServletRequest();
        String userAgent = request.getHeader("User-Agent");
        
		String urlPathName=getPathName(request);
		
		IUserContext userContext = pcReq.getUser();
		
		// Without a path name the service is never called and the method returns null.
		if (urlPathName != null) {
			try {
				ILightningHelperService service = (ILightningHelperService) PortalRuntime.getRuntimeResources().getService(ILightningHelperService.KEY);
				String frameworkPageURL = service.getCurrentFWPageURL( userContext, userAgent,  urlPathName);
				if (frameworkPageURL != null) {
                    if (logger.beDebug())
                        logger.debugT("The frameworkPageURL is " + frameworkPageURL);
					// Only one attribute name is requested, so only the first element of the
					// answer is used; a null or empty array leaves the result null.
					String[] attributes = service.getFrameworkPageAttributesValues( new String[]{attributeName}, frameworkPageURL, userContext);
					if(attributes != null && attributes.length > 0)
						attributeValue = attributes[0];
				}else{
                    logger.debugT("Received NULL frameworkPageURL -> please check desktop display rules ");
				} 
			}
			catch (ServiceException se) {
				logger.traceThrowableT(Severity.DEBUG, "FWPageAttributesAccessHandler.getFrameworkPageAttributeValue: Failed to getService", se);
			}
			catch (Exception e) {
				logger.traceThrowableT(Severity.ERROR, "FWPageAttributesAccessHandler.getFrameworkPageAttributeValue: Failed to read attribute from framework page", e);
			}
		}
	
        if (logger.beDebug())
            logger.debugT("The value of attribute " + attributeName + " is " + attributeValue);
		return attributeValue;
	 }
	
	public static String getPathName(HttpServletRequest request)
	{
		// A request attribute takes precedence over the cookie.
		String pathName= (String)request.getAttribute("PortalAlias");
		
		if(pathName==null)
		{
			Cookie[] cookies=request.getCookies();
			
			if(cookies!=null)
			{
				for (int i=0; i<cookies.length; i++) {
				      Cookie cookie = cookies[i];
				      String name = cookie.getName();
				      // The loop does not stop at a match. With cookies PortalAlias=a and then
				      // PortalAlias=b, the result is b. The name match is case-sensitive.
				      if (name.equals("PortalAlias"))
				      {
				    	  pathName=cookie.getValue();
				      }
				}
			}
		}
		if (logger.beDebug())
            logger.debugT("path name taken from cookie "+pathName);
		return pathName;
	}
	
	
}
