/*
 * Stand-in for the application server's content deployment service: a deployment that worked with a warning.
 */
package com.sap.engine.services.content.handler.api.exception;

public class ContentHandlerWarning extends Exception {

    public ContentHandlerWarning(String message) {
        super(message);
    }
}
