/*
 * Stand-in for the application server's content deployment service: the handlers that took part in a deployment.
 */
package com.sap.engine.services.content.handler.api;

public class ContentOperationInfo {

    private final String[] handlerNames;

    public ContentOperationInfo(String[] handlerNames) {
        this.handlerNames = handlerNames;
    }

    public String[] getHandlerNames() {
        return handlerNames;
    }
}
