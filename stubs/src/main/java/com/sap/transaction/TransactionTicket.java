/*
 * Stand-in for the application server's transaction API: a caller's level in the thread's transaction; only the
 * level that began the transaction (the owner) completes it.
 */
package com.sap.transaction;

public class TransactionTicket {

    final TxManager.Tx tx;
    final boolean owner;
    boolean completed;

    TransactionTicket(TxManager.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    /** Whether this level began the transaction (and so completes it). */
    public boolean wasStarted() {
        return owner;
    }
}
