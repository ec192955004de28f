/*
 * Stand-in for the application server's text container ("textcontainer_api" interface): keeps the translated
 * resource bundles of deployed components by component and base name, and keeps the recipients
 * registered by name.
 */
package com.sap.engine.interfaces.textcontainer;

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
