/*
 * Stand-in for the application server's text container ("textcontainer_api" interface): keeps the translated
 * resource bundles of deployed components by component and base name, and keeps the recipients
 * registered by name. deploy keeps a component's bundles and sends each recipient the deployment event.
 */
package com.sap.engine.interfaces.textcontainer;

import com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientDeploymentEvent;
import com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientException;
import com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientListener;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class TextContainerManager {

    private final Map<String, Map<String, ResourceBundle[]>> texts = new HashMap<String, Map<String, ResourceBundle[]>>();
    private final Map<String, TextContainerRecipientListener> recipients = new HashMap<String, TextContainerRecipientListener>();

    public synchronized ResourceBundle[] getTexts(String component, String baseName) throws TextContainerManagerException {
        Map<String, ResourceBundle[]> bundles = texts.get(component);
        if (bundles == null) {
            throw new TextContainerManagerMissingComponentException("No texts for component " + component);
        }
        ResourceBundle[] result = bundles.get(baseName);
        if (result == null) {
            throw new TextContainerManagerMissingBundleException("No bundle " + baseName + " in component " + component);
        }
        return result;
    }

    /**
     * Keeps the bundles of the deployed component (vendor/name) by base name, in place of those deployed before, and
     * tells each recipient: deployment event, action 1, the component's base names.
     */
    public synchronized void deploy(String component, Map<String, ResourceBundle[]> bundles) throws TextContainerRecipientException {
        texts.put(component, bundles);
        HashMap<String, String[]> baseNames = new HashMap<String, String[]>();
        baseNames.put(component, bundles.keySet().toArray(new String[0]));
        for (TextContainerRecipientListener listener : recipients.values()) {
            listener.receive(new TextContainerRecipientDeploymentEvent(1, component, baseNames));
        }
    }

    public synchronized void registerRecipientListener(String recipient, TextContainerRecipientListener listener) throws TextContainerManagerException {
        if (recipients.containsKey(recipient)) {
            throw new TextContainerManagerException("Recipient " + recipient + " is already registered.");
        }
        recipients.put(recipient, listener);
    }

    public synchronized void unregisterRecipientListener(String recipient, TextContainerRecipientListener listener) throws TextContainerManagerException {
        if (recipients.get(recipient) != listener) {
            throw new TextContainerManagerException("Recipient " + recipient + " is not registered with this listener.");
        }
        recipients.remove(recipient);
    }
}
