package com.sap.tc.webdynpro.services.sal.um.api;

/**
 * Stand-in for the exception of the same name of the application server.
 */
public class WDUMException extends Exception {
    public WDUMException(String message) {
        super(message);
    }
}
