package com.sap.portal.desktop.desktopservice;

import com.sap.portal.desktop.IDesktopService;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

/**
 * Stand-in for the portal's desktop service (another portal application, key
 * "com.sap.portal.desktop.desktopservice.desktopservice"): the desktop and theme of a session
 * are the session attributes "com.sap.portal.desktop.url" and "com.sap.portal.desktop.theme";
 * a reset drops them, so the next page uses the portal's default desktop and theme.
 */
public class DesktopService implements IService, IDesktopService {
    private IServiceContext context;

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return "com.sap.portal.desktop.desktopservice.desktopservice"; }

    public void resetCurrentDesktopUrl(IPortalComponentRequest request) {
        request.getServletRequest().getSession().removeAttribute("com.sap.portal.desktop.url");
    }

    public void resetCurrentThemeUrl(IPortalComponentRequest request) {
        request.getServletRequest().getSession().removeAttribute("com.sap.portal.desktop.theme");
    }
}
