/*
 * Service-level subtype of PortalRuntimeException; each of its three constructors only forwards
 * the message, the cause, or both to the superclass.
 */
package com.torberel.portal.prt.service;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

public class PortalServiceException extends PortalRuntimeException 
{
    public PortalServiceException(String msg) {
        super(msg);
    }

    public PortalServiceException(Throwable t) {
        super(t);
    }

    public PortalServiceException(String msg, Throwable t) {
        super(msg, t);
    }
}
