package com.torberel.portal.navigation;

import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.runtime.PortalRuntime;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * PortalPlaceRedirect is a portal component that accepts a request, resolves the navigation node
 * given by the launch URL parameter, prepares the portal place for this node and redirects to the portal.
 */

public class PortalPlaceRedirect extends AbstractPortalComponent 
{
  //just constants used by the portal place flow.

  //key for the last portal place redirection target
  public static String PORTAL_PLACE_LAST_TARGET = "PortalPlaceLastTarget";
	
  public PortalPlaceRedirect()
  {
	  super();
  }
  
  /**
   * This method overrides the doOnNodeReady() method of AbstractPortalComponent.
   * @param cRequest
   * @param cEvent
   */
  public void doOnNodeReady(IPortalComponentRequest cRequest, IEvent cEvent)
  {
    //retrieve necessary services
	  NavigationEventsHelperService helperService = (NavigationEventsHelperService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.helperservice.navigation_events_helper");
	  INavigationZoomService zoomService=(INavigationZoomService) PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.helperservice.NavigationZoomService");
	  INavigationGenerator navService= (INavigationGenerator) PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation");
	  // Missing ppLaunchURL gives a null target, which is passed on to getNode unchanged.
	  HttpServletRequest req = cRequest.getServletRequest();
	  String ppNavTarget = req.getParameter("ppLaunchURL");

	  // The splash-screen flag is set before node resolution, so it is stored even if the lookup
	  // or redirect fails.
	  HttpSession session = cRequest.getServletRequest().getSession();
	  //set the global variable to delete the splash screen
	  session.setAttribute("removeSplashScreen", "true");
	  
	  // The navigation generator service is cast to INavigationService here, so that service must
	  // implement both.
	  INavigationNode ppNavNode=((INavigationService) navService).getNode(helperService.getEnvironment(cRequest),ppNavTarget);
	  
	  zoomService.preparePortalPlace(ppNavNode,cRequest);	 	
    // Redirects to the portal URL with no target argument; the prepared portal place is expected
    // to supply the destination.
    cRequest.redirect(navService.getPortalURL(cRequest,null));

  }
  /**
   * Nothing is rendered; all work happens in doOnNodeReady before the redirect.
   */
  @Override
  public void doContent(IPortalComponentRequest cRequest, IPortalComponentResponse cResponse)
  {
  }	

  
  
	

}
