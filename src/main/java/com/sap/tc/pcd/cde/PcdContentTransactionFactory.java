package com.sap.tc.pcd.cde;

import com.sap.engine.services.content.handler.api.ContentTransaction;
import com.sap.engine.services.content.handler.api.TransactionContext;
import com.sap.engine.services.content.handler.api.TransactionFactory;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.tc.pcd.deployment.IDeploymentProcessor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The factory class that spawns {@link ContentTransaction}s of different types.
 * <p>
 */
public class PcdContentTransactionFactory implements TransactionFactory {

    /** The supported transaction types for PCD content deployment. */
    public static enum TransactionType {
        /**
         * Each value maps to one transaction class in the factory constructor.
         */
        DEPLOYMENT, UPDATE
    };

    /** Set on initialization. The class of the transaction instances to spawn. */
    private Class<? extends ContentTransaction> transactionClass;

    /**
     * Set on initialization. The constructor used to create instances of
     * {@link #transactionClass}.
     */
    private Constructor<? extends ContentTransaction> transactionConstructor;

    /** Set on initialization. */
    private IDeploymentProcessor deploymentProcessor;

    /**
     * Selects the transaction class for the given type and looks up its
     * {@link #transactionConstructor} using the reflection framework.
     * 
     * @param aDeploymentProcessor
     *            The deployment processor to be passed to each transaction
     *            instance on creation.
     * @param aTransactionType
     * @throws ContentHandlerException
     *             If the initialization erroneous.
     * @see java.lang.reflect.Constructor
     */
    @SuppressWarnings("unchecked")
    public PcdContentTransactionFactory(
            IDeploymentProcessor aDeploymentProcessor,
            TransactionType aTransactionType) throws ContentHandlerException {

        deploymentProcessor = aDeploymentProcessor;

        try {

            // A null type throws a NullPointerException here, which the catch below wraps like any
            // other failure.
            switch (aTransactionType) {
            case DEPLOYMENT:
                transactionClass = PcdContentDeploymentTransaction.class;
                break;
            case UPDATE:
                transactionClass = PcdContentUpdateTransaction.class;
                break;
            // Unreachable with the two current values, but keeps a newly added type from leaving
            // the class unset.
            default:
                throw new IllegalArgumentException(
                        "Unknown transaction type: " + aTransactionType);
            }

            // Must match the (IDeploymentProcessor, TransactionContext) constructor that both
            // transaction classes declare; a changed signature fails here, at handler creation.
            Class<?>[] ctorParameters = new Class<?>[] {
                    IDeploymentProcessor.class, TransactionContext.class };
            // The cast is unchecked, hence the suppression; it holds because both candidate
            // classes implement ContentTransaction.
            transactionConstructor = (Constructor<? extends ContentTransaction>) transactionClass
                    .getConstructor(ctorParameters);

        } catch (Exception e) {
            throw new PcdContentHandlerException(
                    "Initialization of Transaction Factory failed: "
                            + e.getMessage(), e);
        }
    }

    /**
     * @see com.sap.engine.services.content.handler.api.TransactionFactory#getTransactionInstance(com.sap.engine.services.content.handler.api.TransactionContext)
     */
    public ContentTransaction getTransactionInstance(TransactionContext ctx) {

        try {
            // The stored processor is shared by every transaction; only the context differs per
            // instance.
            return (this.transactionConstructor.newInstance(
                    this.deploymentProcessor, ctx));
        } catch (InvocationTargetException invocEx) {
            // Unwraps the exception thrown inside the transaction constructor so its own message
            // is reported, falling back to the wrapper when there is none.
            Throwable cause = invocEx.getCause();
            if (cause == null) {
                cause = invocEx;
            }
            throw new PcdContentHandlerRuntimeException(
                    "Error occured during instatiation of transaction class \"" 
                    + transactionClass + "\": " + cause.getMessage(), cause);
        } catch (Exception e) {
            // Covers reflective failures such as access or instantiation errors; both paths throw
            // unchecked because the interface method declares no exceptions.
            throw new PcdContentHandlerRuntimeException(
                    "Could not get a new instance for transaction class \"" 
                    + transactionClass + "\": " + e.getMessage(), e);
        }
    }
}
