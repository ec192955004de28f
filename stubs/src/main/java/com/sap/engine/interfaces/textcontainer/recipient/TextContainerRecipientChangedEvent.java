/*
 * Stand-in for the application server's text container API: texts of a component were changed.
 */
package com.sap.engine.interfaces.textcontainer.recipient;

public class TextContainerRecipientChangedEvent extends TextContainerRecipientEvent {
}
