/*
 * Stand-in for the application server's text container API: a component was deployed (action 1) or undeployed
 * (action 2); its bundles map original component names to base names.
 */
package com.sap.engine.interfaces.textcontainer.recipient;

import java.util.HashMap;

public class TextContainerRecipientDeploymentEvent extends TextContainerRecipientEvent {

    private final int action;
    private final String deployedComponent;
    private final HashMap<String, String[]> bundles;

    public TextContainerRecipientDeploymentEvent(int action, String deployedComponent, HashMap<String, String[]> bundles) {
        this.action = action;
        this.deployedComponent = deployedComponent;
        this.bundles = bundles;
    }

    public int getAction() {
        return action;
    }

    public String getDeployedComponent() {
        return deployedComponent;
    }

    public HashMap<String, String[]> getBundles() {
        return bundles;
    }
}
