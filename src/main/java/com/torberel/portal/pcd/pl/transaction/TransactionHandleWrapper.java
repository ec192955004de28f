/*
 * Pairs a transaction handle with the ticket the transaction manager issued for it, and routes
 * commit, rollback and leave through the PlFactory's manager using that ticket.
 */
package com.torberel.portal.pcd.pl.transaction;

import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.gl.internal.IPlTxManager;
import com.torberel.portal.pcd.gl.internal.IPlTxTicket;
import com.torberel.portal.pcd.gl.internal.PlTxRollbackException;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;

/**
 * Wrapper for transactionHandle and transactionTicket
 * 
 * 
 */
public class TransactionHandleWrapper {

  private TransactionHandle handle;

  private IPlTxTicket ticket;

  /**
   * constructor
   * @param transactionHandle
   * @param ticket
   */
  public TransactionHandleWrapper(TransactionHandle transactionHandle, IPlTxTicket ticket) {
    this.handle = transactionHandle;
    this.ticket = ticket;
  }

  /**
   * 
   * @return transaction handle
   */
  public TransactionHandle getHandle() {
    return handle;
  }

  /**
   * 
   * @return transaction ticket
   */
  public IPlTxTicket getTicket() {
    return ticket;
  }

  /**
   * commit wrapped transaction
   */
  public void commit() throws PcdNamingException {
    PlFactory plFactory = PlFactory.getInstance();
    IPlTxManager txManager = plFactory.getPlTxManager();
    // A rollback during commit rethrows a PcdNamingException cause unchanged; any other cause is
    // wrapped in a PlException saying the transaction is now rollback only.
    try {
      txManager.commitLevel(getTicket());
    } catch (PlTxRollbackException e) {
      Throwable exception = e.getCause();
      if (null != exception && exception instanceof PcdNamingException) {
        throw (PcdNamingException) exception;
      }
      throw new PlException("commit failed, set rollback only", e);
    }
  }

  /**
   * marks the transaction as rollback only
   */
  public void rollback() {
    PlFactory plFactory = PlFactory.getInstance();
    IPlTxManager plTxManager = plFactory.getPlTxManager();
    // Acts on the manager's current transaction rather than on this wrapper's ticket, and only
    // marks it; nothing is undone here.
    plTxManager.setRollbackOnly();
  }

  /**
   * leave wrapped transaction
   */
  public void leave() {
    PlFactory plFactory = PlFactory.getInstance();
    IPlTxManager plTxManager = plFactory.getPlTxManager();
    // A rollback while leaving the level is only traced and not rethrown, so callers of leave
    // never see it.
    try {
      plTxManager.leaveLevel(getTicket());
    } catch (PlTxRollbackException e) {
      plFactory.getTrace().message(2, plFactory.getTraceLocation(), "transaction was rolled back", e);
    }
  }

}
