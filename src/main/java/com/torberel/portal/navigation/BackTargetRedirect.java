/*
 * A portal component that writes no content and, when its node-ready event fires, leaves the
 * portal place. It reads the stored back target from the HTTP session, clears the portal-place and
 * desktop session entries, and flags the splash screen for removal. It then redirects to the
 * portal URL that the navigation service builds for that target. The session is the only state it
 * touches, and the back target is read before any entry is reset.
 */
package com.torberel.portal.navigation;

import com.torberel.common.PPLogger;
import com.torberel.portal.prt.component.AbstractPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.runtime.PortalRuntime;

import javax.servlet.http.HttpSession;

public class BackTargetRedirect extends AbstractPortalComponent
  {
    private static PPLogger mm_logger = new PPLogger("/Server", "com.sap.portal.navigation");
    private static final String BACK_TARGET = "PortalPlaceLastTarget";
    private static final String DESKTOP_PROP = "com.sap.portal.navigation.PortalPlace.Desktop";
    private static final String DESKTOP_THEME ="com.sap.portal.desktop.theme";
    private static final String DESKTOP_PAGE_URL ="com.sap.portal.desktop.page";
    private static final String DESKTOP_OBJECT_URL ="com.sap.portal.desktop.url";
    private static final String PORTAL_PLACE_PERSONALIZE_NODE = "PortalPlacePersonalizeNode";
    private static final String PORTAL_PLACE_NAVNODE = "PortalPlaceNavNode";

    /**
     * Writes nothing to the response; all the work happens in doOnNodeReady.
     */
    public void doContent(IPortalComponentRequest request, IPortalComponentResponse response)
    {
        
      return;
    }
    
    public void doOnNodeReady(IPortalComponentRequest request, IEvent event)
    {
        // getSession() with no argument creates a session when none exists, so the reads and
        // resets below always have a session to act on.
        HttpSession session = request.getServletRequest().getSession();
        // get last target node that we need to redirect too
        String portalPlaceBack = (String)session.getAttribute( BACK_TARGET);
        // reset the PortalPlace session props
        session.removeAttribute( PORTAL_PLACE_NAVNODE);
        session.removeAttribute( NavigationEventsHelperService.PORTAL_PLACE_LAST_TARGET);
        session.removeAttribute( PORTAL_PLACE_PERSONALIZE_NODE);
        // reset the desktop object props
        session.setAttribute(DESKTOP_THEME, null);
        session.setAttribute(DESKTOP_OBJECT_URL, null);
        session.setAttribute(DESKTOP_PAGE_URL, null);
        // need to remove the Splash screen before the application does the redirect
        session.setAttribute("removeSplashScreen","true");
     
        // The looked-up service is cast to INavigationGenerator, so a service of another type
        // registered under this name would raise ClassCastException.
        INavigationGenerator navigationGenerator = (INavigationGenerator)PortalRuntime.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation");
        // zoomOut from portal place
        request.redirect(navigationGenerator.getPortalURL(request, portalPlaceBack));
    }
  }
