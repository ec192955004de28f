/*
 * Lets a component receive an IPortalComponentInitContext, which carries the application name and
 * the component's configuration.
 */
package com.torberel.portal.prt.component;

// ----------------------------------------------------------------------
// INTERFACE IPortalComponentInit
// ----------------------------------------------------------------------

/**
 * IPortalComponentInit base interface<br>
 * <br>
 */
public interface IPortalComponentInit {
    public void init(IPortalComponentInitContext context);
}
