package com.sap.portal.pagebuilder;

import com.torberel.portal.pb.IAPBComponentProvider;
import com.torberel.portal.pb.IPageBuilderService;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the page builder service (another portal application, key
 * "com.sap.portal.pagebuilder.PageBuilderService"): the component that builds a dynamic page is
 * the first answer of the registered providers, in priority order, else the default ajax page
 * builder.
 */
public class PageBuilderService implements IPageBuilderService {
    private IServiceContext context;
    private final Map<Integer, IAPBComponentProvider> providers = new TreeMap<Integer, IAPBComponentProvider>();

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return KEY; }

    public synchronized void reqisterAPBComponentProvider(IAPBComponentProvider provider, int priority) {
        providers.put(Integer.valueOf(priority), provider);
    }

    public synchronized void unreqisterAPBComponentProvider(IAPBComponentProvider provider) {
        providers.values().remove(provider);
    }

    public synchronized String getAPBComponentName(String name, IPortalComponentProfile profile) {
        for (IAPBComponentProvider provider : providers.values()) {
            String component = provider.getAPBName(name, profile);
            if (component != null) return component;
        }
        return DEFAULT_AJAX_PB_COMPONENT;
    }
}
