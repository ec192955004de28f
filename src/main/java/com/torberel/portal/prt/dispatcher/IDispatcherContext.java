/*
 * Read-only view of one dispatch: the servlet request, response and config, plus the connection
 * path and path info. No setters are declared here.
 */
package com.torberel.portal.prt.dispatcher;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IDispatcherContext 
	{	
		//
		//	Request processing on this level
		//

		HttpServletRequest getServletRequest();

		HttpServletResponse getServletResponse();
	
		String getConnectionPathInfo();
		String getConnectionPath();
		
		ServletConfig getServletConfig();
	}
