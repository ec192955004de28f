package com.sap.portal.desktop;

import com.torberel.portal.prt.component.IPortalComponentRequest;

/**
 * Stand-in for the interface of the portal's desktop service (another portal application): it
 * remembers per session the desktop and theme the user works with.
 */
public interface IDesktopService {
    void resetCurrentDesktopUrl(IPortalComponentRequest request);

    void resetCurrentThemeUrl(IPortalComponentRequest request);
}
