package com.torberel.portal.prt.service;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

/**
 * Thrown when a portal service cannot be found or started.
 */
public class ServiceException extends PortalRuntimeException
{
    public ServiceException(String message)
    {
        super(message);
    }

    public ServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
