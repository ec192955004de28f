package com.sap.portal.navigation;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * A request as the navigation sees it, whatever its source (HTTP, portal component, Web Dynpro,
 * web service): its parameters, which the navigation may also set, its attributes and locale.
 */
public interface INavigationRequest {
    String getParameter(String name);

    /**
     * Raw Enumeration and Map, so callers cast the entries themselves.
     */
    Enumeration getParameterNames();

    String[] getParameterValues(String name);

    Map getParameterMap();

    /**
     * The only mutator here: parameters may be set, attributes only read.
     */
    void setParameter(String name, String value);

    Object getAttribute(String key);

    StringBuffer getRequestURL();

    Locale getLocale();
}
