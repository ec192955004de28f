/*
 * Stand-in for the application server's content deployment service: a deployment that failed.
 */
package com.sap.engine.services.content.handler.api.exception;

public class ContentHandlerException extends Exception {

    public ContentHandlerException(String message) {
        super(message);
    }
}
