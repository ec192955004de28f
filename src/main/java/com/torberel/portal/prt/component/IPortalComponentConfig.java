/*
 * Read-only configuration view: one property looked up by name, or an Enumeration over all
 * properties.
 */
package com.torberel.portal.prt.component;

import java.util.Enumeration;

// ----------------------------------------------------------------------
// INTERFACE IPortalComponentConfig
// ----------------------------------------------------------------------

/**
 * IPortalComponentConfig<br>
 * <br>
 */
public interface IPortalComponentConfig {
    public String getProperty(String name);

    public Enumeration getProperties();
}
