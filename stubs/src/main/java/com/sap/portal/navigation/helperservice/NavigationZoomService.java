/*
 * Portal-place mode rests only on the node name kept in the session: preparePortalPlace sets it,
 * isPortalPlaceMode and checkPortalPlaceMode read it back, and the title is the part of that name
 * after its last "/". The back link and the portal-place link are fixed component paths under the
 * request's context path, and the portal-place link carries the URL-encoded node name.
 */
package com.sap.portal.navigation.helperservice;

import com.torberel.portal.navigation.IGenericRequest;
import com.torberel.portal.navigation.INavigationNode;
import com.torberel.portal.navigation.INavigationService;
import com.torberel.portal.navigation.INavigationZoomService;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.directory.NoSuchAttributeException;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the navigation's zoom service (another portal application, key
 * "com.sap.portal.navigation.helperservice.NavigationZoomService"). Entering a portal place
 * keeps in the session the place's node ("PortalPlaceNavNodeId") and, as the way back
 * ("PortalPlaceLastTarget"), the portal query of the navigation target the request came from.
 * A portal place node has the attribute "com.sap.portal.navigation.PortalPlace" true.
 */
public class NavigationZoomService implements INavigationZoomService {
    static final String NAVNODE_ID = "PortalPlaceNavNodeId";
    static final String BACK_TARGET = "PortalPlaceLastTarget";
    private IServiceContext context;

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return KEY; }

    public void preparePortalPlace(INavigationNode targetNode, IPortalComponentRequest request) {
        HttpSession session = request.getServletRequest().getSession();
        String from = request.getServletRequest().getParameter("NavigationTarget");
        if (from != null) {
            session.setAttribute(BACK_TARGET, "NavigationTarget=" + encode(from));
        }
        session.setAttribute(NAVNODE_ID, targetNode.getName());
    }

    public String getPortalPlaceLink(IPortalComponentRequest request, INavigationNode currentNode) {
        return request.getServletRequest().getContextPath()
            + "/servlet/prt/portal/prtroot/com.sap.portal.navigation.portalplace.PortalPlaceRedirect?ppLaunchURL="
            + encode(currentNode.getName());
    }

    public String getPortalPlaceTitle(IPortalComponentRequest request, Locale locale) {
        String id = (String) request.getServletRequest().getSession().getAttribute(NAVNODE_ID);
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    public String getBackTargetLink(IPortalComponentRequest request) {
        return request.getServletRequest().getContextPath()
            + "/servlet/prt/portal/prtroot/com.sap.portal.navigation.masthead.BackTargetComponent";
    }

    public boolean isPortalPlaceNode(INavigationNode node) {
        try {
            return Boolean.TRUE.equals(node.getAttributeValue("com.sap.portal.navigation.PortalPlace"));
        } catch (NoSuchAttributeException e) {
            return false;
        }
    }

    public boolean isPortalPlaceMode(IPortalComponentRequest request) {
        return request.getServletRequest().getSession().getAttribute(NAVNODE_ID) != null;
    }

    /** Keeps the environment's "PortalPlace" entry in step with the session. */
    public void checkPortalPlaceMode(IGenericRequest request, Hashtable params, INavigationService navigationService) {
        Object id = request.getSessionValue(NAVNODE_ID);
        if (id != null) params.put("PortalPlace", id);
        else params.remove("PortalPlace");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
