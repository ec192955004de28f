package com.torberel.portal.navigation.url;

import javax.servlet.http.HttpServletRequest;

/**
 * Service that builds navigation URLs; KEY is its lookup name.
 */
public interface INavigationURLBuilder {
    public static final String KEY = "com.sap.portal.navigation.service.NavigationURLBuilder";

    /**
     * @return The URL according to the given data
     */
    public String getNavigationURL(HttpServletRequest request, NavigationURLData naviURLData);
}
