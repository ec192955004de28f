/*
 * Splits the technical name at underscores into language, country and variant; lifecycle hooks
 * other than init do nothing here.
 */
package com.sap.portal.admin.wizardframework;

import com.sap.portal.core.utils.ILocalesListService;
import com.torberel.admin.wizardframework.util.ILocaleListService;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.util.Locale;

/**
 * Stand-in for the portal's locale list services (other portal applications, keys
 * "com.sap.portal.admin.wizardframework.locale_list_service" and
 * "com.sap.portal.core.utils.locales_list_service"): the locale of a technical name such as
 * "de" or "de_CH".
 */
public class LocaleListService implements IService, ILocaleListService, ILocalesListService {
    private IServiceContext context;

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return "com.sap.portal.admin.wizardframework.locale_list_service"; }

    public Locale getLocaleForTechnicalName(String technicalName) {
        String[] parts = technicalName.split("_", 3);
        return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1])
            : new Locale(parts[0], parts[1], parts[2]);
    }
}
