package com.torberel.portal.prt.registry;

import javax.naming.NamingException;

/**
 * Exception of the portal registry;
 * has to be caught accordingly !!!
 */
public class PortalRegistryException extends NamingException
{
    /**
     * Creates a <code>PortalRegistryException</code> object with
     * a specified message string.
     *
     * @param explain Details of the exception.
     */
    public PortalRegistryException(String explain)
    {
        // Subclasses NamingException so callers can catch it with the usual naming errors.
        super(explain);
    }
}
