/*
 * Initialization runs once per loaded class: the static core field marks the runtime as started,
 * coreInit returns at once while it is set, and shutdown clears it again. Startup order is pools,
 * runtime core, registry bindings, listener, then deployment; shutdown removes the listener before
 * destroying the core.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.dispatcher.DispatcherException;
import com.torberel.portal.prt.dispatcher.filter.IMimeAccessListener;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.runtime.PortalRuntimeException;

import javax.naming.Context;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starts the portal runtime for the dispatcher servlet: the string buffer pools, the runtime and its
 * loggers, the registry bindings the connections look up (WP, Authenticator, /runtime/PRM,
 * /runtime/core_connection_handler), the deployment of the portal applications, and the resource
 * access listener of the ResourceFilter.
 */
public class PortalCoreInitializer implements IPortalCoreInitializer, IPortalCoreShutdown
{
    private static PortalRuntimeCore mm_core;

    public synchronized void coreInit(ServletConfig servletConfig)
    {
        // The field is set before deployAll, so later calls return here even when that deployment
        // threw.
        if (mm_core != null)
            return;
        try {
            CoreStringBufferPool.install();
            PortalRuntimeCore core = new PortalRuntimeCore(servletConfig.getServletContext(), PortalCoreInitializer.class.getClassLoader());
            Context registry = PortalRegistry.getInstance();
            registry.rebind("WP", new WorkplaceProperties());
            registry.rebind("Authenticator", new AnonymousAuthenticator());
            PortalRequestManager requestManager = new PortalRequestManager();
            registry.rebind("/runtime/PRM", requestManager);
            // The same request manager object is bound under both names.
            registry.rebind("/runtime/core_connection_handler", requestManager);
            // A final copy for the anonymous listener to capture.
            final PortalRuntimeCore deployed = core;
            servletConfig.getServletContext().setAttribute(IMimeAccessListener.LISTENER, new IMimeAccessListener() {
                public void access(String appName) throws DispatcherException {
                    // Resource requests for an application the core has not deployed are refused
                    // with a DispatcherException.
                    if (deployed.getApplication(appName) == null)
                        throw new DispatcherException("portal application not deployed: " + appName);
                }
            });
            mm_core = core;
            core.deployAll();
        } catch (Exception e) {
            // Any failure in these steps, including the registry's NamingException, comes out as
            // one unchecked runtime exception.
            throw new PortalRuntimeException("portal core initialization failed", e);
        }
    }

    public void coreInit(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
    {
    }

    public synchronized void shutdown()
    {
        if (mm_core != null) {
            mm_core.getServletContext().removeAttribute(IMimeAccessListener.LISTENER);
            mm_core.destroy();
            // Resetting to null lets a later coreInit start a new runtime.
            mm_core = null;
        }
    }
}
