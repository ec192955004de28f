package com.torberel.portal.navigation;

/**
 * Holds the navigation script version string.
 */
public interface INavigationJSVersion {
    /**
     * NAVIGATION_JS_VERSION is the version of the navigation javascripts.
     *
     * The NAVIGATION_JS_VERSION should be updated each time there are changes in the
     * javascripts used in each service
     *
     * The format used should be: at least
     * X.Y (major version . minor version)
     */

    public final static String NAVIGATION_JS_VERSION= "1.1";
}
