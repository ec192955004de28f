package com.torberel.portal.pcd.gl.standalone;

import com.torberel.portal.pcd.gl.internal.IPlTxManager;
import com.torberel.portal.pcd.gl.internal.IPlTxTicket;
import com.torberel.portal.pcd.gl.internal.PlTxRollbackException;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Stand-in for the application server's transaction manager in the standalone PCD: local
 * transactions per thread on the JDBC connection of the transaction's handle. required joins the
 * thread's transaction or begins one, requiresNew begins one inside it; the beginner's commitLevel
 * runs the handle's beforeCompletion, commits the connection and runs afterCompletion, and a
 * failure or a rollback-only mark rolls back. The beginner's leaveLevel without a commit rolls back.
 */
class JdbcTxManager implements IPlTxManager {

  /**
   * A Tx is one level begun by required() or requiresNew(). Its handle is registered after the
   * begin through registerTransactionHandle().
   */
  private static class Tx implements IPlTxTicket {

    Synchronization handle;

    boolean rollbackOnly;

    boolean completed;

    SQLException failure;

    public boolean wasStarted() {
      return true;
    }
  }

  /** the ticket of a level that joined the transaction of the thread */
  private static final IPlTxTicket JOINED = new IPlTxTicket() {
    public boolean wasStarted() {
      return false;
    }
  };

  /**
   * Each thread has its own stack, whose top is the current transaction. requiresNew() nests, and
   * the inner level must end first.
   */
  private final ThreadLocal<Deque<Tx>> transactions = new ThreadLocal<Deque<Tx>>() {
    protected Deque<Tx> initialValue() {
      return new ArrayDeque<Tx>();
    }
  };

  private Tx current() {
    return transactions.get().peek();
  }

  public IPlTxTicket required() throws PlTxRollbackException {
    Tx tx = current();
    if (tx == null) {
      return requiresNew();
    }
    // Joining a transaction that is marked rollback-only fails at once, before any work is done in
    // it.
    if (tx.rollbackOnly) {
      throw new PlTxRollbackException("The transaction is marked for rollback.");
    }
    // Joining levels get JOINED, whose commitLevel and leaveLevel do nothing; only the beginner
    // ends the transaction.
    return JOINED;
  }

  public IPlTxTicket requiresNew() {
    Tx tx = new Tx();
    transactions.get().push(tx);
    return tx;
  }

  public void setRollbackOnly() {
    Tx tx = current();
    if (tx != null) {
      tx.rollbackOnly = true;
    }
  }

  public boolean isTxMarkedRollback() {
    Tx tx = current();
    return tx != null && tx.rollbackOnly;
  }

  public void commitLevel(IPlTxTicket ticket) throws PlTxRollbackException {
    // A ticket that has already ended is ignored, so calling leaveLevel after commitLevel does
    // nothing.
    if (!ticket.wasStarted() || ((Tx) ticket).completed) {
      return;
    }
    // end() pops first, so the transaction is off the stack even when the commit below fails.
    Tx tx = end((Tx) ticket);
    if (tx.rollbackOnly) {
      complete(tx, false);
      throw new PlTxRollbackException("The transaction was marked for rollback and is rolled back.");
    }
    try {
      if (tx.handle != null) {
        tx.handle.beforeCompletion();
      }
    } catch (RuntimeException e) {
      complete(tx, false);
      // The runtime exception's cause is reported when it has one.
      throw new PlTxRollbackException(e.getCause() != null ? e.getCause() : e);
    }
    complete(tx, true);
    // complete() has already treated a failed commit as a rollback and run afterCompletion. The
    // SQL error is thrown only after that.
    if (tx.failure != null) {
      throw new PlTxRollbackException(tx.failure);
    }
  }

  public void leaveLevel(IPlTxTicket ticket) throws PlTxRollbackException {
    if (ticket == null || !ticket.wasStarted() || ((Tx) ticket).completed) {
      return;
    }
    complete(end((Tx) ticket), false);
  }

  /**
   * Levels must end innermost first. Ending an outer ticket while an inner one is open throws and
   * leaves both on the stack.
   */
  private Tx end(Tx tx) {
    if (current() != tx) {
      throw new IllegalStateException("The ticket's transaction is not the current one of the thread.");
    }
    transactions.get().pop();
    tx.completed = true;
    return tx;
  }

  /**
   * Commits or rolls back the connection of the transaction's handle, tells the handle and
   * returns the connection.
   */
  private void complete(Tx tx, boolean commit) {
    if (tx.handle instanceof TransactionHandle) {
      TransactionHandle handle = (TransactionHandle) tx.handle;
      Connection conn = handle.getConnection();
      try {
        if (commit) {
          conn.commit();
        } else {
          conn.rollback();
        }
      } catch (SQLException e) {
        tx.failure = e;
        // A failed commit or rollback is reported to the handle as rolled back.
        commit = false;
      }
    }
    int status = commit ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK;
    try {
      if (tx.handle != null) {
        tx.handle.afterCompletion(status);
      }
    } finally {
      // The connection is closed even when afterCompletion throws.
      if (tx.handle instanceof TransactionHandle) {
        ((TransactionHandle) tx.handle).closeConnection();
      }
    }
  }

  public Synchronization getTransactionHandle() {
    Tx tx = current();
    return tx == null ? null : tx.handle;
  }

  public void registerTransactionHandle(Synchronization transactionHandle) {
    // This must be called inside a level begun by required() or requiresNew().
    current().handle = transactionHandle;
  }

  public boolean isJ2eeEngineAvailable() {
    return false;
  }
}
