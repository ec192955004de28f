package com.sap.engine.session.data.share.exceptions;

/**
 * Stand-in for the exception of the same name of the application server.
 */
public class TooManyElementsException extends Exception {
    public TooManyElementsException(String message) {
        super(message);
    }
}
