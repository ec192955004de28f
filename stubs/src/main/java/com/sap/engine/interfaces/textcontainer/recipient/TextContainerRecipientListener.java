/*
 * Stand-in for the application server's text container API: a recipient of text deployment events.
 */
package com.sap.engine.interfaces.textcontainer.recipient;

public interface TextContainerRecipientListener {

    public void receive(TextContainerRecipientEvent event) throws TextContainerRecipientException;
}
