package com.sap.portal.core.utils;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the navigation's scripts during a request, each for a stage of the page and with an
 * order, and writes them when the page reaches that stage: lower orders first, scripts of the same
 * order as they were added.
 */
public class NavigationScriptsLoader {

    /** A place in the page where collected scripts are written. */
    public enum Stage {
        BODY_SECTION_END
    }

    /**
     * Adds script text inline for a stage and order. The CDATA markers sit inside JavaScript
     * comments, so the block reads the same whether the page is parsed as HTML or XHTML.
     */
    public static void addInlineScript(Stage stage, int order, CharSequence script, IPortalComponentRequest request) {
        scripts(stage, order, request).add("<script type=\"text/javascript\"> /* <![CDATA[ */" + script + "/* ]]> */ </script>");
    }

    /**
     * @param path the script's path in the application's public resources, without ".js"
     * @param application the portal application that holds the script
     */
    public static void addExternalScript(Stage stage, int order, String path, String application,
            IPortalComponentRequest request, IPortalComponentResponse response) {
        // For path "nav/menu" the URL is the application's web resource path followed by
        // "/nav/menu.js".
        String url = request.getWebResourcePath(application) + "/" + path + ".js";
        scripts(stage, order, request).add("<script type=\"text/javascript\" src=\"" + url + "\"></script>");
    }

    public static void writeScriptOnStage(Stage stage, IPortalComponentRequest request, IPortalComponentResponse response) {
        Map byOrder = (Map) request.getServletRequest().getAttribute(key(stage));
        if (byOrder == null) {
            return;
        }
        // The attribute is removed before writing. A second call for the same stage in this
        // request writes nothing, and scripts added afterwards start a new collection.
        request.getServletRequest().removeAttribute(key(stage));
        // A TreeMap iterates its keys in ascending order, so lower orders are written first and
        // negative orders come before zero.
        for (Iterator it = byOrder.values().iterator(); it.hasNext();) {
            for (Iterator s = ((List) it.next()).iterator(); s.hasNext();) {
                response.write((String) s.next());
            }
        }
    }

    /**
     * The stage map and the order list are created on first use. Each list keeps the order in
     * which scripts were added.
     */
    private static List scripts(Stage stage, int order, IPortalComponentRequest request) {
        Map byOrder = (Map) request.getServletRequest().getAttribute(key(stage));
        if (byOrder == null) {
            byOrder = new TreeMap();
            request.getServletRequest().setAttribute(key(stage), byOrder);
        }
        List list = (List) byOrder.get(Integer.valueOf(order));
        if (list == null) {
            list = new ArrayList();
            byOrder.put(Integer.valueOf(order), list);
        }
        return list;
    }

    private static String key(Stage stage) {
        // There is one request attribute per stage. The class name prefix keeps it apart from
        // other request attributes.
        return NavigationScriptsLoader.class.getName() + "." + stage;
    }
}
