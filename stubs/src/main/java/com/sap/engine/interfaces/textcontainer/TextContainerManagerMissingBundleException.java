/*
 * Stand-in for the application server's text container API: the component has no bundle of the name asked for.
 */
package com.sap.engine.interfaces.textcontainer;

public class TextContainerManagerMissingBundleException extends TextContainerManagerException {

    public TextContainerManagerMissingBundleException(String message) {
        super(message);
    }
}
