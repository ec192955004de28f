/*
 * Lifecycle service for one connection: init creates the connection and binds it in the portal
 * registry, and destroy removes the binding and then destroys the connection. The binding path and
 * the key both come from the service context, so destroy and getKey need init to have run first.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.connection.ServletConnection;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;

import javax.naming.NamingException;

/**
 * A portal connection: the service creates a ServletConnection from its configured factories and
 * binds it under /runtime/connections/&lt;service name&gt;, where the dispatcher finds it.
 */
public class ConnectionService implements IService
{
    private IServiceContext mm_context;
    private ServletConnection mm_connection;

    public void init(IServiceContext context)
    {
        mm_context = context;
        mm_connection = new ServletConnection(this, context.getServiceName());
        try {
            // rebind replaces whatever is already bound under the name, so a second service with
            // the same name takes over the path.
            PortalRegistry.getInstance().rebind("/runtime/connections/" + context.getServiceName(), mm_connection);
        } catch (NamingException e) {
            throw new PortalRuntimeException("failed to bind connection " + context.getServiceName(), e);
        }
    }

    public void afterInit()
    {
    }

    public void configure(IServiceConfiguration config)
    {
    }

    public void destroy()
    {
        try {
            // Unbinding comes first, so the dispatcher stops finding the connection before it is
            // destroyed.
            PortalRegistry.getInstance().unbind("/runtime/connections/" + mm_context.getServiceName());
        } catch (NamingException e) {
            // already gone
        }
        mm_connection.destroy();
    }

    public void release()
    {
    }

    public IServiceContext getContext()
    {
        return mm_context;
    }

    public String getKey()
    {
        // Application "app" and service "conn" give the key "app.conn".
        return mm_context.getApplicationName() + "." + mm_context.getServiceName();
    }
}
