/*
 * Stand-in for the application server's MIME URL generator (com.sap.netweaver.bc), which no registry
 * serves. Points at the icon below the application's path in this web application.
 */
package com.sap.netweaver.bc;

import javax.servlet.http.HttpServletRequest;

public class AbstractMimeUrlGeneratorCore {
    public static String getAbstractMimeUri(HttpServletRequest request, String applicationType, String applicationName, String localIconPath) {
        String path = localIconPath.startsWith("/") ? localIconPath : "/" + localIconPath;
        return request.getContextPath() + "/" + applicationName + path;
    }
}
