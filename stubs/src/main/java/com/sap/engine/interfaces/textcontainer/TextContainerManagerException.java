/*
 * Stand-in for the application server's text container API ("textcontainer_api" interface): a failed text request.
 */
package com.sap.engine.interfaces.textcontainer;

public class TextContainerManagerException extends Exception {

    public TextContainerManagerException(String message) {
        super(message);
    }
}
