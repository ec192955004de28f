/*
 * Handles the node-ready event by clearing the session attributes that carry portal place and
 * desktop state, resetting the desktop service's current desktop and theme URLs, and redirecting
 * to the portal URL built from the stored back target. The back target must be read before the
 * session attributes are removed, and the redirect comes last. doContent renders nothing.
 */
package com.torberel.portal.navigation;

import com.sap.portal.desktop.IDesktopService;
import com.torberel.common.PPLogger;
import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.runtime.PortalRuntime;

import javax.servlet.http.HttpSession;

public class BackTargetComponent extends AbstractPortalComponent
{
  static PPLogger mm_logger = new PPLogger("/Server", "com.sap.portal.navigation");

  /**
   * Session key for the back target that doOnNodeReady reads, then clears, then uses for the
   * redirect.
   */
  static final String BACK_TARGET = "PortalPlaceLastTarget";
  static final String DESKTOP_PROP = "com.sap.portal.navigation.PortalPlace.Desktop";
  static final String DESKTOP_THEME     = "com.sap.portal.desktop.theme";
  static final String DESKTOP_PAGE_URL = "com.sap.portal.desktop.page";
  static final String DESKTOP_OBJECT_URL = "com.sap.portal.desktop.url";
  static final String PORTAL_PLACE_PERSONALIZE_NODE = "PortalPlacePersonalizeNode";
  
  private static final String PORTAL_PLACE_NAVNODE_ID = "PortalPlaceNavNodeId";

  /**
   This component renders no content; all work is done in doOnNodeReady.
   @param request The portal component request
   @param response The portal component response
   */
	public void doContent(IPortalComponentRequest request, IPortalComponentResponse response)
	{
	}

  // Event handler
	public void doOnNodeReady(IPortalComponentRequest request, IEvent event)
  {
    // getSession() creates a session when none exists, so the attribute calls below work even on a
    // fresh request.
    HttpSession session = request.getServletRequest().getSession();

    IDesktopService desktopservice = (IDesktopService) PortalRuntime.getRuntimeResources().getService("com.sap.portal.desktop.desktopservice.desktopservice");

    // Remove the transfer objects
    String portalPlaceBack = (String) session.getAttribute(BackTargetComponent.BACK_TARGET);
    // The back target was already captured above; after these removals the session attribute would
    // read as null.
    session.removeAttribute(PORTAL_PLACE_NAVNODE_ID);
    session.removeAttribute(BackTargetComponent.BACK_TARGET);
    session.removeAttribute(PORTAL_PLACE_PERSONALIZE_NODE);
    // Under the Servlet API, setting an attribute to null has the same effect as removing it, so
    // the theme and object URL are cleared too.
    session.setAttribute(DESKTOP_THEME, null);
    session.setAttribute(DESKTOP_OBJECT_URL, null);
    session.setAttribute("removeSplashScreen", "true");

      desktopservice.resetCurrentDesktopUrl(request);
      desktopservice.resetCurrentThemeUrl(request);

    // Redirect
    INavigationGenerator navigationService = (INavigationGenerator) PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation");
    // The redirect uses the value captured before clearing, which is null if no back target was
    // stored in the session.
    request.redirect(navigationService.getPortalURL(request, portalPlaceBack));
	}

}
