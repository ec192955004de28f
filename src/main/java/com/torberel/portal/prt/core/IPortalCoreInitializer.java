package com.torberel.portal.prt.core;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Initializes the portal core, either from a servlet configuration or from
 * a request and response.
 */
public interface IPortalCoreInitializer {
	
    /**
       * @param  servletConfig	the configuration to init the singleton instance with
       */
    public void coreInit(ServletConfig servletConfig);
    
    /**
     * @param  httpServletRequest	a request to called with
     * @param  httpServletResponse	a response to called with
     */
    public void coreInit(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);
}
