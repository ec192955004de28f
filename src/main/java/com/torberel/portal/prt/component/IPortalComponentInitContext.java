/*
 * Supplies initialization data: the application name and the IPortalComponentConfig holding the
 * component's properties.
 */
package com.torberel.portal.prt.component;

// ----------------------------------------------------------------------
// INTERFACE IPortalComponentInitContext
// ----------------------------------------------------------------------

/**
 * IPortalComponentInitContext<br>
 * <br>
 */
public interface IPortalComponentInitContext {
    public String getApplicationName();

    public IPortalComponentConfig getComponentConfig();
}
