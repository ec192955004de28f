/*
 * Base component contract: argument-free init and destroy, and service, which handles a
 * request/response pair and may throw PortalComponentException.
 */
package com.torberel.portal.prt.component;

// ----------------------------------------------------------------------
// INTERFACE IPortalComponent
// ----------------------------------------------------------------------

/**
 * IPortalComponent base interface<br>
 * <br>
 */
public interface IPortalComponent {
    public void init();

    public void destroy();

    public void service(IPortalComponentRequest request, IPortalComponentResponse response) throws PortalComponentException;
}
