/*
 * Stand-in for the application server's transaction API: a failed transaction call.
 */
package com.sap.transaction;

public class TxException extends Exception {

    public TxException(String message) {
        super(message);
    }

    public TxException(String message, Throwable cause) {
        super(message, cause);
    }
}
