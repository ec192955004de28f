package com.torberel.portal.prt.registry;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * This class returns the instance of
 * the <code>PortalRegistry</code>
 * class when a NamingManager<br> asks
 * for an initial context.
 *
 */
public class PortalRegistryFactory
    implements InitialContextFactory
{
    public PortalRegistryFactory()
    {
    }

    /**
     * Returns the portal registry.
     * @param environment ignored
     */
    public Context getInitialContext(Hashtable environment)
    {
        // The environment is ignored; every caller gets the same singleton, whatever properties it
        // passes.
        return PortalRegistry.getInstance();
    }
}
