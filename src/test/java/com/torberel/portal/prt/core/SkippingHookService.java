/*
 * A portal service that also acts as a component hook: for the component test.hooks.Skipped it
 * writes a notice naming the service and tells the runtime to skip the component, while every
 * other component passes through untouched. init must run before the hook, because the notice
 * reads the service name from the stored context.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.service.hook.HookStatus;
import com.torberel.portal.prt.service.hook.HookType;
import com.torberel.portal.prt.service.hook.IComponentHook;

/**
 * Test helper: a component hook that replaces the component "test.hooks.Skipped" by a notice.
 */
public class SkippingHookService implements IService, IComponentHook
{
    /**
     * Set by init and read both by the hook and by getContext.
     */
    private IServiceContext mm_context;

    public HookStatus doComponentHook(IPortalComponentRequest request, IPortalComponentResponse response)
    {
        // Any other component gets HS_OK and is run as usual.
        if (!"test.hooks.Skipped".equals(request.getComponentContext().getComponentName()))
            return HookStatus.HS_OK;
        response.write("skipped by " + mm_context.getServiceName());
        // HS_SKIP leaves the written notice in place of the component's own output.
        return HookStatus.HS_SKIP;
    }

    public HookType getType() { return HookType.HT_COMPONENTHOOK; }
    public void init(IServiceContext context) { mm_context = context; }
    public void afterInit() {}
    public void configure(IServiceConfiguration config) {}
    public void destroy() {}
    public void release() {}
    public IServiceContext getContext() { return mm_context; }
    /**
     * The key under which the portal registers and looks up this service.
     */
    public String getKey() { return "test.hooks.skipper"; }
}
