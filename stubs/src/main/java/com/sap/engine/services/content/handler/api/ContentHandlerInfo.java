/*
 * Stand-in for the application server's content deployment service: what a content handler is and the
 * factories of its deploy and update transactions.
 */
package com.sap.engine.services.content.handler.api;

public abstract class ContentHandlerInfo {

    public abstract String getName();

    public abstract TransactionFactory getDeployTransactionFactory();

    public abstract TransactionFactory getUpdateTransactionFactory();

    public abstract String getServiceName();

    public abstract String[] getResourceTypes();

    public abstract String[] getSupportedSoftwareSubTypes();
}
