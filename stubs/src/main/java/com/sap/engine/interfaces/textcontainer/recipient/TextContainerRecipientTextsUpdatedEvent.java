/*
 * Stand-in for the application server's text container API: bundles of a component were deployed or updated.
 */
package com.sap.engine.interfaces.textcontainer.recipient;

public class TextContainerRecipientTextsUpdatedEvent extends TextContainerRecipientEvent {

    private final String component;
    private final String[] baseNames;

    public TextContainerRecipientTextsUpdatedEvent(String component, String[] baseNames) {
        this.component = component;
        this.baseNames = baseNames;
    }

    public String getComponent() {
        return component;
    }

    public String[] getBaseNames() {
        return baseNames;
    }
}
