/*
 * Stand-in for the application server's text container API: an event sent to recipients.
 */
package com.sap.engine.interfaces.textcontainer.recipient;

public abstract class TextContainerRecipientEvent {
}
