package com.sap.portal.prt.servlets_jsp;

import com.torberel.portal.prt.component.IPortalComponentRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Servlet request wrapper that hands out the portal component session and not the container's
 * session.
 */
public class PortalComponentRequestProvider extends HttpServletRequestWrapper 
{
	private IPortalComponentRequest componentRequest = null;  


	public PortalComponentRequestProvider(HttpServletRequest httpServletRequest, IPortalComponentRequest componentRequest)  
	{
			super(httpServletRequest);
			this.componentRequest = componentRequest;
	}  

	public IPortalComponentRequest getComponentRequest()  
		{
			  return componentRequest;
		}
	
	public HttpSession getSession()
	{
					// Uses the component session, so servlet code shares its attributes with the
					// portal component.
					return componentRequest.getComponentSession() == null ? null : componentRequest.getComponentSession().getHttpSession();
	}

	/**
	 * Always returns the session of the portal component; the create flag is
	 * ignored.
	 */
	public HttpSession getSession(boolean create)
	{
					// Ignores create; returns null only when the component has no session.
					return componentRequest.getComponentSession() == null ? null : componentRequest.getComponentSession().getHttpSession();
	}
}
