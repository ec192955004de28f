package com.sap.tc.webdynpro.services.sal.adapter.api;

import java.util.Map;

/**
 * Stand-in for the Web Dynpro runtime's protocol adapter. The Web Dynpro runtime is not
 * rebuilt: no Web Dynpro request runs, so there is no current adapter.
 */
public abstract class WDProtocolAdapter {
    public static WDProtocolAdapter getProtocolAdapter() {
        return null;
    }

    public abstract Map getRequestParameterMap();
}
