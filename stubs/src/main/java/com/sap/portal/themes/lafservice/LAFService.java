package com.sap.portal.themes.lafservice;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.service.laf.ILAFService;

/**
 * Stand-in for the portal's look-and-feel service (another portal application, key
 * "com.sap.portal.themes.lafservice.laf"). The theme is the session's "com.sap.portal.desktop.theme"
 * or else the service profile's "theme"; a theme part is the style sheet
 * portalapps/com.sap.portal.themes.lafservice/themes/&lt;theme&gt;/&lt;part&gt;.css. Right-to-left are the
 * Arabic, Hebrew and Farsi locales.
 */
public class LAFService implements IService, ILAFService {
    private IServiceContext context;

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return "com.sap.portal.themes.lafservice.laf"; }

    public void includeThemePartInResponse(String part, IPortalComponentRequest request, IPortalComponentResponse response) {
        response.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + request.getServletRequest().getContextPath()
            + "/portalapps/com.sap.portal.themes.lafservice/themes/" + getCurrentTheme(request).getId() + "/" + part + ".css\"/>\n");
    }

    public ITheme getCurrentTheme(IPortalComponentRequest request) {
        Object sessionTheme = request.getServletRequest().getSession().getAttribute("com.sap.portal.desktop.theme");
        final String id = sessionTheme != null ? sessionTheme.toString() : context.getServiceProfile().getProperty("theme");
        return new ITheme() {
            public String getId() {
                return id;
            }
        };
    }

    public boolean isRtl(IPortalComponentRequest request) {
        String language = request.getLocale().getLanguage();
        return "ar".equals(language) || "he".equals(language) || "iw".equals(language) || "fa".equals(language);
    }
}
