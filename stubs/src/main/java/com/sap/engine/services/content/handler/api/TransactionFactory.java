/*
 * Stand-in for the application server's content deployment service: makes one transaction per deployment.
 */
package com.sap.engine.services.content.handler.api;

public interface TransactionFactory {

    public ContentTransaction getTransactionInstance(TransactionContext context);
}
