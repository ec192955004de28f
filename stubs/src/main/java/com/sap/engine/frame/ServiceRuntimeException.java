/*
 * Stand-in for the application server's service frame: an unchecked failure of a service call.
 */
package com.sap.engine.frame;

public class ServiceRuntimeException extends RuntimeException {

    public ServiceRuntimeException(String message) {
        super(message);
    }
}
