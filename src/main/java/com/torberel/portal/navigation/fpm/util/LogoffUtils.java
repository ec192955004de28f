/*
 * Emits a client-side call that initialises the logoff session plugin with three values: the
 * external logoff redirect URL, the silent mode from the user-management properties, and a URL
 * component from the navigation events helper service. handleLogoffRelatedAttributes is the only
 * public entry point, and the three private getters each fetch one value and keep no state. The
 * phase argument chooses how the script is delivered: for "afp" it is queued with the navigation
 * script loader, otherwise it is written inline into the response.
 */
package com.torberel.portal.navigation.fpm.util;

import com.sap.portal.core.utils.NavigationScriptsLoader;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.torberel.portal.navigation.NavigationEventsHelperService;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.runtime.PortalRuntime;

public class LogoffUtils
{

	public void handleLogoffRelatedAttributes(IPortalComponentRequest prcrequest, IPortalComponentResponse prcresponse, String phase)
	{
		String url =  getExternalLogOffUrl();
		String urlComponent = getLogoffURLComponent(prcrequest);
		boolean mode = getExternalLogOffMode();
		
		// Each value is wrapped in single quotes, so mode becomes the text true or false, and a
		// null url or component is appended by StringBuilder as the text null.
		StringBuilder sb = new StringBuilder();
		sb.append("EPCM.getSAPTop().LSAPI.getSessionPlugin()._private.init('");
		sb.append(url);
		sb.append("','");
		sb.append(mode);
		sb.append("','");
		sb.append(urlComponent);
		sb.append("');");		
		if( "afp".equals( phase ) )
		{
			NavigationScriptsLoader.addInlineScript( NavigationScriptsLoader.Stage.BODY_SECTION_END, 110, sb, prcrequest );
		}
		else
		{
			// The CDATA markers sit inside JavaScript comments, so XHTML parsers do not read the
			// script body as markup and browsers ignore them.
			prcresponse.write("<script type=\"text/javascript\"> /* <![CDATA[ */");
			prcresponse.write(sb.toString());
			prcresponse.write("/* ]]> */ </script>");
		}

	}
	
	private String getExternalLogOffUrl()
	{		
		IUMParameters properties = UMFactory.getProperties();
		String url = properties
				.getDynamic("ume.logoff.redirect.url",
						null);
		return url;
	}
	
	private boolean getExternalLogOffMode() 
	{
		IUMParameters properties = UMFactory.getProperties();
		// With no property set the default "false" is used; parseBoolean yields true only for
		// "true" in any letter case.
		String strSilent = properties.getDynamic(
				"ume.logoff.redirect.silent",
				Boolean.FALSE.toString());
		return Boolean.parseBoolean(strSilent);
	}
	
	private String getLogoffURLComponent(IPortalComponentRequest request)
	{
		String logoffURLComponent = null;
		NavigationEventsHelperService helperService = (NavigationEventsHelperService) PortalRuntime.getRuntimeResources()
		.getService("com.sap.portal.navigation.helperservice.navigation_events_helper");
		if (  helperService != null )
		{			
			logoffURLComponent = helperService.getLogoffURLComponent();
		}
		
		return logoffURLComponent;
		
	}

}
