/*
 * Declares a handler for failures raised while portal content renders. There is one callback per
 * exception type, and each callback receives the failing component's request and response along
 * with the exception.
 */
package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.component.PortalComponentException;
import com.torberel.portal.prt.runtime.PortalRuntimeException;

/**
 * Handles exceptions raised while rendering portal content.
 */
public interface IContentExceptionHandler {

    public void handlePortalRuntimeException(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse, PortalRuntimeException e);
    public void handlePortalComponentException(IPortalComponentRequest aRequest, IPortalComponentResponse aResponse, PortalComponentException e);
}
