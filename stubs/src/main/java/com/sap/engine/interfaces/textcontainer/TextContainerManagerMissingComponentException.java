/*
 * Stand-in for the application server's text container API: the component asked for has no texts.
 */
package com.sap.engine.interfaces.textcontainer;

public class TextContainerManagerMissingComponentException extends TextContainerManagerException {

    public TextContainerManagerMissingComponentException(String message) {
        super(message);
    }
}
