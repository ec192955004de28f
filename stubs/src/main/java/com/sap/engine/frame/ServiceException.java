/*
 * Stand-in for the application server's service frame: a service's start or configuration failure.
 */
package com.sap.engine.frame;

import com.sap.tc.logging.Location;

public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Location location, Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
