package com.sap.engine.session.data.share.exceptions;

/**
 * Stand-in for the exception of the same name of the application server.
 */
public class NullUserContextException extends Exception {
    public NullUserContextException(String message) {
        super(message);
    }
}
