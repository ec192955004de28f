/*
 * Receives text-container recipient events and turns them into PCD text synchronization. receive
 * dispatches on the event's runtime type. Deployment events with action 1 and texts-updated events
 * reach updateTexts, which passes a component name and its PCD URLs to
 * PcdTextUpdater.synchronizeTextsFromTextContainer. Change events and unknown event types are only
 * logged. A NamingException from synchronization is logged and not thrown, so one failing
 * component does not stop the others in the same event.
 */
package com.sap.tc.pcd.proxies;

import com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientChangedEvent;
import com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientDeploymentEvent;
import com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientEvent;
import com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientException;
import com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientListener;
import com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientTextsUpdatedEvent;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;
import com.torberel.portal.pcd.gl.text.PcdTextUpdater;

import java.util.HashMap;
import java.util.Iterator;

import javax.naming.NamingException;

public class TextContainerRecipientListenerImpl implements TextContainerRecipientListener {

    /**
     * Logging location of recipient listener class.
     */
    public static Location LOCATION = Location.getLocation("com.sap.portal.pcd.Gl.TextContainerAccess");

    /**
     * Category of recipient listener class.
     */
    public static Category CATEGORY = Category.SYS_SERVER;

    /**
     * Constructor.
     */
    public TextContainerRecipientListenerImpl() {
    }

    /**
     * @see com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientListener#receive(com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientEvent)
     */
    @Override
    public void receive(TextContainerRecipientEvent event) throws TextContainerRecipientException {
        // The debug check avoids building the event string when debug output is off.
        if (SimpleLogger.isWritable(Severity.DEBUG, LOCATION)) {
            LOCATION.debugT("Received text-container event: " + event);
        }

        if (event instanceof TextContainerRecipientDeploymentEvent) {
            handleDeplomentEvent((TextContainerRecipientDeploymentEvent) event);
        } else if (event instanceof TextContainerRecipientChangedEvent) {
            handleChangeEvent((TextContainerRecipientChangedEvent) event);
        } else if (event instanceof TextContainerRecipientTextsUpdatedEvent) {
            handleTextsUpdatedEvent((TextContainerRecipientTextsUpdatedEvent) event);
        } else {
            // Event types other than these three are dropped after a debug message, and receive
            // does not throw for them.
            if (SimpleLogger.isWritable(Severity.DEBUG, LOCATION)) {
                LOCATION.debugT("Unknown text-container event will be ignored: " + event);
            }
        }
    }

    /**
     * Handles change event.
     * 
     * @param event
     *            Change event.
     */
    private void handleChangeEvent(TextContainerRecipientChangedEvent event) {
        // Change events are acknowledged only in the debug trace, and no PCD objects are touched.
        if (SimpleLogger.isWritable(Severity.DEBUG, LOCATION)) {
            LOCATION.debugT("Handling of text-container change events not yet supported for PCD.");
        }
    }

    /**
     * Handles deployment event.
     * 
     * @param event
     *            Deployment event.
     */
    @SuppressWarnings("unchecked")
    private void handleDeplomentEvent(TextContainerRecipientDeploymentEvent event) {
        int deploymentAction = event.getAction();

        switch (deploymentAction) {
        // Only action 1 triggers synchronization. Action 2 is logged at debug level, and any other
        // value as a warning.
        case 1: {
            // The map's keys are original component names, and its values are the PCD URL arrays
            // passed to updateTexts for each component.
            HashMap<String, String[]> bundles = event.getBundles();
            String deployedComponentName = event.getDeployedComponent();

            if (SimpleLogger.isWritable(Severity.DEBUG, LOCATION)) {
                LOCATION.debugT("Handling deployment of text container component \"{0}\".",
                        new String[] { deployedComponentName });
            }

            // A deployment without a bundle map ends handling here, and nothing is synchronized.
            if (bundles == null) {
                if (SimpleLogger.isWritable(Severity.DEBUG, LOCATION)) {
                    LOCATION.debugT(
                            "Handling deployment of text container component \"{0}\": no bundles specified.",
                            new String[] { deployedComponentName });
                }
                return;
            }

            String originalComponentName;
            Iterator<String> iterator = bundles.keySet().iterator();

            // Each component is synchronized separately. Example: a map {compA=[url1,url2],
            // compB=[]} calls updateTexts once, for compA with two URLs, because empty arrays are
            // skipped.
            while (iterator.hasNext()) {
                originalComponentName = iterator.next();

                String[] pcdUrls = bundles.get(originalComponentName);

                if (pcdUrls != null && pcdUrls.length > 0) {
                    updateTexts(originalComponentName, pcdUrls);
                }
            }
            break;
        }
        case 2:
            if (SimpleLogger.isWritable(Severity.DEBUG, LOCATION)) {
                LOCATION.debugT("Handling of undeployment events not yet supported for PCD.");
            }
            break;
        default:
            // Logged as a warning regardless of trace settings, unlike the guarded debug messages.
            LOCATION.warningT("Unknown text-container deployment action will be ignored: " + deploymentAction);
        }
    }

    /**
     * Handles text-updated event.
     * 
     * @param event
     *            Text-updated event.
     */
    private void handleTextsUpdatedEvent(TextContainerRecipientTextsUpdatedEvent event) {
        String originalComponentName = event.getComponent();
        // Event contains PCD URLs, not base names
        String[] pcdUrls = event.getBaseNames();

        // The event's component is the original component name that updateTexts passes on with the
        // URLs.
        updateTexts(originalComponentName, pcdUrls);

        // The logged count is the number of URLs in the event, not a count confirmed by the
        // synchronization.
        if (SimpleLogger.isWritable(Severity.INFO, LOCATION)) {
            LOCATION.infoT("Handling text update for component \"{0}\": {1} PCD objects updated.", new Object[] {
                    originalComponentName, pcdUrls.length });
        }
    }

    /**
     * Synchronizes PCD objects with updated texts from text container.
     * 
     * @param originalComponentName
     *            Name of the component in which the updated texts and bundles are defined.
     * @param pcdUrls
     *            Array of PCD URLs.
     */
    private void updateTexts(String originalComponentName, String[] pcdUrls) {
        // The guard is repeated here so callers need not check, and a null or empty array never
        // reaches PcdTextUpdater.
        if (pcdUrls != null && pcdUrls.length > 0) {
            try {
                PcdTextUpdater.synchronizeTextsFromTextContainer(originalComponentName, pcdUrls);
            } catch (NamingException e) {
                // The failure is written twice: once to the category with its message id and
                // without the stack trace, and once to the location trace with the throwable.
                // Nothing is rethrown, so receive completes normally.
                SimpleLogger
                        .log(Severity.ERROR,
                                CATEGORY,
                                LOCATION,
                                "com.sap.ep.pcd.000002",
                                "PCD text synchronization from text container failed for component \"{0}\": {1}",
                                new Object[] { originalComponentName, e.getMessage() });
                LOCATION.traceThrowableT(
                        Severity.ERROR,
                        "PCD text synchronization from text container failed for component \"{0}\": {1}",
                        new Object[] { originalComponentName, e.getMessage() }, e);
            }
        }
    }
}
