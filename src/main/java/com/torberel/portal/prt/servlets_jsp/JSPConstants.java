/*
 * Holds include prefixes; the page context's include tests the first two to pick component or
 * component-resource includes.
 */
package com.torberel.portal.prt.servlets_jsp;

public interface JSPConstants {
    public final static String URL_PAGE_COMPONENT = "prt:component:";
    public final static String URL_PAGE_COMPONENT_RES = "prt:componentres:";
    public final static String URL_TAGLIB_URI = "prt:taglib:";
}
