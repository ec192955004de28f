package com.sap.portal.pcm;

/**
 * Stand-in for the exception of the same name of the application server.
 */
public class OperationFailedException extends Exception {
    public OperationFailedException(String message) {
        super(message);
    }
}
