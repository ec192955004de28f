package com.torberel.portal.prt.service.laf;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;

/**
 * The look-and-feel service: the user's current theme, its reading direction, and the theme's
 * style sheets for a part of the portal (e.g. "portal", "ctrl") written into a response.
 */
public interface ILAFService {
    void includeThemePartInResponse(String part, IPortalComponentRequest request, IPortalComponentResponse response);

    ITheme getCurrentTheme(IPortalComponentRequest request);

    boolean isRtl(IPortalComponentRequest request);

    /** A theme, known by its id. */
    interface ITheme {
        String getId();
    }
}
