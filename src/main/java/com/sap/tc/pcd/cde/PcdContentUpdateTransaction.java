package com.sap.tc.pcd.cde;

import com.sap.engine.services.content.handler.api.TransactionContext;
import com.sap.tc.pcd.deployment.IDeploymentProcessor;

/**
 * Transaction class that manages PCD content deployment update operations.
 * 
 */
public class PcdContentUpdateTransaction extends
        PcdContentDeploymentTransaction {

    /**
     * Recommended {@link PcdContentUpdateTransaction#PcdContentUpdateTransaction(IDeploymentProcessor, TransactionContext)} constructor.
     * 
     * @param aDeploymentProcessor
     * @param aTransactionContext
     */
    public PcdContentUpdateTransaction(
            IDeploymentProcessor aDeploymentProcessor,
            TransactionContext aTransactionContext) {
        // Behaviour is identical to a deployment, since no method is overridden; only the class
        // differs so the factory can tell the two types apart.
        super(aDeploymentProcessor, aTransactionContext);
    }
}
