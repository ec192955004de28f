/*
 * Gives PCD access to texts held by a TextContainerManager and keeps a recipient listener
 * registered with whichever manager is currently set. setTextContainerManager injects the manager
 * and moves the listener from the old manager to the new one. getTexts reads resource bundles
 * through getTextContainerManager, which fails while no manager is set. getTexts maps the
 * manager's answers onto PCD terms: missing data becomes an empty array, and other manager
 * failures become PcdNamingException.
 */
package com.sap.tc.pcd.proxies;

import com.sap.engine.interfaces.textcontainer.TextContainerManager;
import com.sap.engine.interfaces.textcontainer.TextContainerManagerException;
import com.sap.engine.interfaces.textcontainer.TextContainerManagerMissingBundleException;
import com.sap.engine.interfaces.textcontainer.TextContainerManagerMissingComponentException;
import com.sap.engine.interfaces.textcontainer.recipient.TextContainerRecipientListener;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.gl.text.ITextContainerProxy;

import java.util.ResourceBundle;

import javax.naming.NamingException;

public class TextContainerProxy implements ITextContainerProxy {

    /**
     * Logging location of text-container proxy class.
     */
    public static Location LOCATION = Location.getLocation("com.sap.portal.pcd.Gl.TextContainerAccess");

    /**
     * Category of text-container proxy class.
     */
    public static Category CATEGORY = Category.SYS_SERVER;

    /**
     * Empty array of resource bundles (array is reused, since it's unmodifiable).
     */
    private static final ResourceBundle[] EMPTY_RESOURCEBUNDLE_ARRAY = new ResourceBundle[0];

    /**
     * Text container manager instance.
     */
    private TextContainerManager textContainerManager;

    /**
     * Listener for text-container recipient events.
     */
    private TextContainerRecipientListener textContainerListener = new TextContainerRecipientListenerImpl();

    /**
     * Constructor.
     */
    public TextContainerProxy() {
    }

    /**
     * @see com.torberel.portal.pcd.gl.text.ITextContainerProxy#getTexts(java.lang.String,
     * java.lang.String)
     */
    @Override
    public ResourceBundle[] getTexts(String componentName, String baseName) throws NamingException {
        // Starts as the shared empty array, so both missing-data catch clauses below return it
        // without assigning, and getTexts never returns null.
        ResourceBundle[] result = EMPTY_RESOURCEBUNDLE_ARRAY;

        try {
            result = getTextContainerManager().getTexts(componentName, baseName);

            // A null answer is replaced by the empty array and reported as a warning, while the
            // missing-component and missing-bundle cases are only info.
            if (result == null) {
                result = EMPTY_RESOURCEBUNDLE_ARRAY;
                if (LOCATION.beWarning()) {
                    LOCATION.warningT("[TextContainerProxy.getTexts] Text container returned <null> for component \""
                            + componentName + "\" and bundle \"" + baseName + "\"");
                }
            }

            if (LOCATION.beInfo()) {
                LOCATION.infoT("[TextContainerProxy.getTexts] Retrieved " + result.length
                        + " resource bundles from text container for component \"" + componentName + "\"  and bundle \""
                        + baseName + "\"");
            }
        } catch (TextContainerManagerMissingComponentException e) {
            // A component unknown to the text container is a normal case: it is logged at info
            // level, and the empty array is returned.
            if (LOCATION.beInfo()) {
                LOCATION.infoT("[TextContainerProxy.getTexts] No texts found in text container for component \""
                        + componentName + "\"");
            }
        } catch (TextContainerManagerMissingBundleException e) {
            // The same applies to a known component without the requested bundle.
            if (LOCATION.beInfo()) {
                LOCATION.infoT("[TextContainerProxy.getTexts] No texts found in text container for component \""
                        + componentName + "\"  and bundle \"" + baseName + "\"");
            }
        } catch (TextContainerManagerException e) {
            // Any other manager failure reaches the caller as PcdNamingException, carrying the
            // component, the base name and the original message.
            throw new PcdNamingException("Failed to fetch text resources from text container for component \""
                    + componentName + "\" and base name \"" + baseName + "\": " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * @see com.torberel.portal.pcd.gl.text.ITextContainerProxy#computeLocaleChain(java.lang.String, java.lang.String)
     */
    @Override
    public String[] computeLocaleChain(String locale, String masterLocale) throws NamingException {
        // Not supported; always returns null.
        return null;
    }

    /**
     * Returns the text container manager instance.
     * 
     * @return text container manager.
     */
    public synchronized TextContainerManager getTextContainerManager() {
        // Synchronized with setTextContainerManager, so no caller reads the field while the
        // listener is being moved. Until a manager is set, or after it is set to null, every text
        // lookup fails here with IllegalStateException.
        if (textContainerManager == null) {
            throw new IllegalStateException("Text container service is not started.");
        }
        return textContainerManager;
    }

    /**
     * Sets text container manager.
     * 
     * @param textContainerManager
     *            Text container manager.
     * @throws TextContainerManagerException
     *             Registration of the recipient listener failed.
     */
    public synchronized void setTextContainerManager(TextContainerManager textContainerManager)
            throws TextContainerManagerException {
        // The listener is unregistered from the previous manager before the field changes, because
        // unregisterRecipient works on the field's current value.
        if (this.textContainerManager != null) {
            unregisterRecipient();
        }

        this.textContainerManager = textContainerManager;

        // Passing null clears the manager without registering anything, which leaves the proxy in
        // the not-started state.
        if (textContainerManager != null) {
            registerRecipient();
        }
    }

    /**
     * Registers recipient listener.
     * 
     * @throws TextContainerManagerException
     *             Registration of the recipient listener failed.
     */
    private void registerRecipient() throws TextContainerManagerException {
        // Registers under the fixed name PCD, and unregisterRecipient uses the same name and
        // listener, so the two calls must stay in step.
        textContainerManager.registerRecipientListener("PCD", textContainerListener);
    }

    /**
     * Unregisters recipient listener.
     */
    private void unregisterRecipient() {
        try {
            // Failures are logged to the category and traced, then swallowed, so a manager change
            // still goes ahead.
            textContainerManager.unregisterRecipientListener("PCD", textContainerListener);
        } catch (TextContainerManagerException e) {
            CATEGORY
                    .logThrowableT(Severity.ERROR, LOCATION, "Unregistration of PCD Text Container listener failed: {0}",
                            new Object[] { e.getMessage() }, e);
            LOCATION.traceThrowableT(Severity.ERROR, "Unregistration of PCD Text Container listener failed: {0}",
                    new Object[] { e.getMessage() }, e);
        }
    }

}
