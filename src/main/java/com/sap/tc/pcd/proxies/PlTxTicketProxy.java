/*
 * Wraps a TransactionTicket so it can travel as an IPlTxTicket. PlTxManagerProxy creates these
 * wrappers and unwraps them later through getTransactionTicket.
 */
package com.sap.tc.pcd.proxies;

import com.sap.transaction.TransactionTicket;
import com.torberel.portal.pcd.gl.internal.IPlTxTicket;

public class PlTxTicketProxy implements IPlTxTicket {

    private TransactionTicket transactionTicket = null;

    // -------------------------------------------------------------------------

    PlTxTicketProxy(TransactionTicket ticket) {
        // Package-private, so only classes in this package create tickets.
        transactionTicket = ticket;
    }

    // -------------------------------------------------------------------------

    @Override
    public boolean wasStarted() {
        return this.transactionTicket.wasStarted();
    }

    // -------------------------------------------------------------------------

    public TransactionTicket getTransactionTicket() {
        return this.transactionTicket;
    }
}
