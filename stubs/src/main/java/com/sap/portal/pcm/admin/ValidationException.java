package com.sap.portal.pcm.admin;

/**
 * Stand-in for the exception of the same name of the application server.
 */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
