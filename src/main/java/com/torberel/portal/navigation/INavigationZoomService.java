package com.torberel.portal.navigation;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.service.IService;

import java.util.Hashtable;
import java.util.Locale;

/**
 * NavigationZoomService service is responsible for handling the Portal Place features:
 * determining if Portal Place Mode is on and what would be the correct back target
 * to navigate to.
 */

public interface INavigationZoomService extends IService {
	
    public static final String KEY = "com.sap.portal.navigation.helperservice.NavigationZoomService";

    /**
     * Stores the state needed before entering a portal place so a later back redirect can find its
     * target.
     */
    public void preparePortalPlace(INavigationNode targetNode,
                                   IPortalComponentRequest request);
    
    public String getPortalPlaceLink(IPortalComponentRequest request,
                                     INavigationNode currentNode);

    public String getPortalPlaceTitle(IPortalComponentRequest request,
                                      Locale locale);

    public String getBackTargetLink(IPortalComponentRequest request);

    public boolean isPortalPlaceNode(INavigationNode node);

    /**
     * Checks whether the request is currently inside a portal place.
     */
    public boolean isPortalPlaceMode(IPortalComponentRequest request);

    /**
     * Takes a generic request and params table, so it can run outside a portal component request.
     */
    public void checkPortalPlaceMode(IGenericRequest request, Hashtable params, INavigationService navigationService);
}
