package com.sap.tc.pcd.cde;

import com.sap.engine.services.content.handler.api.ContentHandler;
import com.sap.engine.services.content.handler.api.ContentHandlerInfo;
import com.sap.engine.services.content.handler.api.TransactionFactory;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.pcd.deployment.IDeploymentProcessor;

/**
 * Bootstrap content handler for PCD Content Deployment.
 * 
 */
public class PcdContentHandler implements ContentHandler {

    /**
     * Reference to the self-initialized and cached {@link Location} instance
     * for logging purposes.
     */
    final static Location LOCATION = Location
            .getLocation("com.sap.portal.pcd.deployment.ContentHandler");

    /**
     * Reference to the self-initialized and cached {@link Category} instance
     * for logging purposes.
     */
    final static Category CATEGORY = Category.SYS_SERVER;

    /**
     * Constant reference for DC types supported by the PCD Content Deployment
     * handling mechanism.
     */
    public static final String[] SUPPORTED_SUB_TYPES = { "pcd" };

    /**
     * Constant reference for PCD Deployment content handler name.
     */
    public static final String NAME = "PCD Content Deployment Handler";

    /**
     * Built once in the constructor and shared by every transaction the factory spawns.
     */
    private TransactionFactory deployTransactionFactory;
    private TransactionFactory updateTransactionFactory;
    /**
     * Final and created after both factories, so the inner info always sees them already set.
     */
    private final HandlerInfo handlerInfo;

    /**
     * The PCD Deployment content handler info.
     * 
     */
    public class HandlerInfo extends ContentHandlerInfo {

        /**
         * Private so the only instance is the one the enclosing handler creates; as an inner class
         * it reads the handler's factory fields directly.
         */
        private HandlerInfo() {
        }

        /**
         * Getter for handler name.
         * 
         * @return The PCD Deployment content handler name.
         * @see ContentHandlerInfo#getName()
         */
        public String getName() {
            return NAME;
        }

        /**
         * @return TransactionFactory for deployment
         */
        public TransactionFactory getDeployTransactionFactory() {
            return deployTransactionFactory;
        }

        /**
         * @return TransactionFactory for update
         */
        public TransactionFactory getUpdateTransactionFactory() {
            return updateTransactionFactory;
        }

        /**
         * The service name of PCD Deployment handler.
         */
        public String getServiceName() {
            // A fixed service name, independent of the handler's display name.
            return "com.sap.tc.pcd.gl.srv";
        }

        /**
         * @return Always <code>null</code>. For PCD deployment,
         *         resource types are useless.
         */
        public String[] getResourceTypes() {
            // Callers of the info must tolerate a null array here.
            return null;
        }

        /**
         * @return String array containing the software sub types supported by
         *         the PCD Deployment. Never null.
         */
        public String[] getSupportedSoftwareSubTypes() {
            // The shared public array is returned directly, so a caller writing into it changes
            // what every later call reports.
            return SUPPORTED_SUB_TYPES;
        }
    }

    /**
     * The public constructor for PCD Deployment.<br>
     * The framework is responsible for creating the instance of this handler.
     * 
     * @param aDeploymentProcessor
     *            The {@link IDeploymentProcessor} to be used by later
     *            {@link ContentTransaction}s of this content handler.
     * @throws ContentHandlerException
     *             If the initialization of a transaction factory fails.
     */
    public PcdContentHandler(IDeploymentProcessor aDeploymentProcessor)
            throws ContentHandlerException {

        // Any reflection failure while choosing a constructor surfaces here as a
        // ContentHandlerException, aborting handler creation.
        deployTransactionFactory = new PcdContentTransactionFactory(
                aDeploymentProcessor,
                PcdContentTransactionFactory.TransactionType.DEPLOYMENT);
        updateTransactionFactory = new PcdContentTransactionFactory(
                aDeploymentProcessor,
                PcdContentTransactionFactory.TransactionType.UPDATE);
        // Created last, though its getters read the factory fields live rather than copying them.
        handlerInfo = new HandlerInfo();
    }

    /**
     * Return the PCD Deployment handler info.
     * 
     * @see com.sap.engine.services.content.handler.api.ContentHandler#getInfo()
     */
    public ContentHandlerInfo getInfo() {
        return handlerInfo;
    }

}
