package com.sap.portal.core.utils.filter;

/**
 * Stand-in for the portal's desktop filter context: the filter ids of the desktop that the
 * current request runs in. Desktop filters are not rebuilt, so there is none.
 */
public class DesktopFilterContext {
    public static String getFilter() {
        return null;
    }
}
