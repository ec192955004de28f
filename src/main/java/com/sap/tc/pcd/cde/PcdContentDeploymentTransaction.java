/*
 * Handles the begin step of a PCD content deployment transaction. begin wraps the framework item,
 * refuses it when the semantic listeners are unavailable and the archive holds portal semantic
 * types, then hands it to deployOrUpdate. The shared contentDeployItem field must be set before
 * deployOrUpdate runs.
 */
package com.sap.tc.pcd.cde;

import com.sap.engine.services.content.handler.api.ContentDeployItem;
import com.sap.engine.services.content.handler.api.ContentOperationInfo;
import com.sap.engine.services.content.handler.api.ContentTransaction;
import com.sap.engine.services.content.handler.api.TransactionContext;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerWarning;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;
import com.sap.tc.pcd.deployment.IDeploymentProcessor;

/**
 * Transaction class that manages PCD content deployment operations.
 * 
 */
public class PcdContentDeploymentTransaction extends PcdContentTransactionBase
        implements ContentTransaction {

    /**
     * Recommended {@link PcdContentDeploymentTransaction} constructor.
     * 
     * @param aDeploymentProcessor
     * @param aTransactionContext
     */
    public PcdContentDeploymentTransaction(
            IDeploymentProcessor aDeploymentProcessor,
            TransactionContext aTransactionContext) {
        // The base class keeps only the processor; the context is used just for debug tracing.
        super(aDeploymentProcessor, aTransactionContext);
    }

    /**
     * @see com.sap.engine.services.content.handler.api.ContentTransaction#begin(com.sap.engine.services.content.handler.api.ContentDeployItem)
     */
    public ContentOperationInfo begin(ContentDeployItem cItem)
            throws ContentHandlerException, ContentHandlerWarning {
        // Must come first, since deployOrUpdate throws IllegalStateException while this field is
        // null; a null cItem throws IllegalArgumentException here.
        contentDeployItem = new PcdContentDeployItemWrapper(cItem);
        if (SimpleLogger.isWritable(Severity.DEBUG, LOCATION)) {
            LOCATION.debugT("Begin of PCD content transaction: " + this);
        }

        if (!checkSemanticListenersAvailability()) {
            // getArchive throws unless there is exactly one archive; an unreadable archive or one
            // without package.xml yields false.
            if (checkPortalObjectsExistance(contentDeployItem.getArchive())) {
                throw new PcdContentHandlerException(
                        "Portal content can only be deployed when the portal semantic applications are deployed and started.\n\rPlease re-deploy your archive after the server is fully installed and started.");
            }
        }
        // Processor IOExceptions come back as PcdContentHandlerException.
        return deployOrUpdate();
    }
}
