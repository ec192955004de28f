/*
 * Stand-in for the application server's content deployment service: the context of one deployment transaction.
 */
package com.sap.engine.services.content.handler.api;

public class TransactionContext {
}
