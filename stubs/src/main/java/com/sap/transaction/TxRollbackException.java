/*
 * Stand-in for the application server's transaction API: the transaction was rolled back instead of committed; the cause
 * is the failure that rolled it back.
 */
package com.sap.transaction;

public class TxRollbackException extends TxException {

    public TxRollbackException(String message) {
        super(message);
    }

    public TxRollbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
