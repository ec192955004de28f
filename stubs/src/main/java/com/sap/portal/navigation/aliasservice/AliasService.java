package com.sap.portal.navigation.aliasservice;

import com.sap.portal.navigation.IAliasHelper;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import java.util.Arrays;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the navigation's alias service (another portal application, key
 * "com.sap.portal.navigation.AliasService.AliasService"): at start it makes itself known in the
 * portal registry under /broker/services/&lt;its key&gt;, where the reverse-proxy filter looks it up.
 * A request came through a proxy when its host[:port] is one of the service profile's "proxyHosts"
 * (comma-separated).
 */
public class AliasService implements IService, IAliasHelper {
    private static final String KEY = "com.sap.portal.navigation.AliasService.AliasService";
    private IServiceContext context;

    public void init(IServiceContext context) {
        this.context = context;
        try {
            Context registry = PortalRegistry.getInstance();
            for (String path : new String[] {"broker", "broker/services"}) {
                try {
                    registry.lookup(path);
                } catch (NamingException absent) {
                    registry.createSubcontext(path);
                }
            }
            registry.rebind("broker/services/" + KEY, this);
        } catch (NamingException e) {
            throw new IllegalStateException("alias service cannot be registered: " + e.getMessage());
        }
    }

    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return KEY; }

    public boolean isProxy(HttpServletRequest request) {
        String hosts = context.getServiceProfile().getProperty("proxyHosts");
        return hosts != null && (Arrays.asList(hosts.split("\\s*,\\s*")).contains(request.getServerName())
            || Arrays.asList(hosts.split("\\s*,\\s*")).contains(request.getServerName() + ":" + request.getServerPort()));
    }
}
