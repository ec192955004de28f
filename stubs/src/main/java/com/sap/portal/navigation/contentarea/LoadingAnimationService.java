/*
 * Builds the link by putting the request's context path and the prtroot servlet path in front of
 * the component named in the service profile; the service keeps no other state.
 */
package com.sap.portal.navigation.contentarea;

import com.torberel.portal.navigation.loadinganimation.ILoadingAnimationService;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

/**
 * Stand-in for the content area's loading animation service (another portal application, key
 * "com.sap.portal.navigation.contentarea.LoadingAnimationService"): the URL of the component its
 * service profile names in "component".
 */
public class LoadingAnimationService implements IService, ILoadingAnimationService {
    private IServiceContext context;

    public void init(IServiceContext context) { this.context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration configuration) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return context; }
    public String getKey() { return "com.sap.portal.navigation.contentarea.LoadingAnimationService"; }

    public String getLoadingAnimationComponentURL(IPortalComponentRequest request) {
        return request.getServletRequest().getContextPath() + "/servlet/prt/portal/prtroot/"
            + context.getServiceProfile().getProperty("component");
    }
}
