/*
 * Stand-in for the application server's transaction API: a call that does not fit the state of the transaction.
 */
package com.sap.transaction;

public class TxDemarcationException extends TxException {

    public TxDemarcationException(String message) {
        super(message);
    }

    public TxDemarcationException(String message, Throwable cause) {
        super(message, cause);
    }
}
