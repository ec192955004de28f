/*
 * Stand-in for the application server's text container API: a recipient's failure to take an event.
 */
package com.sap.engine.interfaces.textcontainer.recipient;

public class TextContainerRecipientException extends Exception {

    public TextContainerRecipientException(String message) {
        super(message);
    }
}
