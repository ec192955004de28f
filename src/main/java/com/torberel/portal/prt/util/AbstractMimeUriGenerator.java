/*
 * Unwraps a portal component request to its servlet request and passes it, with the application
 * type, name and local icon path, to the core MIME URI generator.
 */
package com.torberel.portal.prt.util;

import com.sap.netweaver.bc.AbstractMimeUrlGeneratorCore;
import com.torberel.portal.prt.component.IPortalComponentRequest;

public class AbstractMimeUriGenerator
{
    private AbstractMimeUriGenerator() {
    }
    
    public static String getAbstractMimeUri(final IPortalComponentRequest request, final String applicationType, final String applicationName, final String localIconPath) {
        return AbstractMimeUrlGeneratorCore.getAbstractMimeUri(request.getServletRequest(), applicationType, applicationName, localIconPath);
    }
}
