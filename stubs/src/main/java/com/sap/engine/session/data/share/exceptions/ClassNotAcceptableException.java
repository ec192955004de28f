package com.sap.engine.session.data.share.exceptions;

/**
 * Stand-in for the exception of the same name of the application server.
 */
public class ClassNotAcceptableException extends Exception {
    public ClassNotAcceptableException(String message) {
        super(message);
    }
}
