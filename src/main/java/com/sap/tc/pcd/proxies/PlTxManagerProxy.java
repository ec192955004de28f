/*
 * Adapts the PCD transaction interface IPlTxManager to the static TxManager calls, and each method
 * forwards to TxManager and translates what it throws. TxRollbackException reaches callers as
 * PlTxRollbackException where a method declares it, and TxException becomes the unchecked
 * PlRuntimeException with the method name in the message. Tickets from required and requiresNew
 * are wrapped in PlTxTicketProxy, and commitLevel and leaveLevel unwrap them again. The only state
 * is the PCD_SID key, which the synchronization-handle methods share.
 */
package com.sap.tc.pcd.proxies;

import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxDemarcationException;
import com.sap.transaction.TxException;
import com.sap.transaction.TxManager;
import com.sap.transaction.TxRollbackException;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.internal.IPlTxManager;
import com.torberel.portal.pcd.gl.internal.IPlTxTicket;
import com.torberel.portal.pcd.gl.internal.PlTxRollbackException;
import com.torberel.portal.pcd.pl.PlRuntimeException;

import javax.transaction.Synchronization;

public final class PlTxManagerProxy implements IPlTxManager {
  
  /**
   * Key under which the PCD Synchronization is registered and looked up, so getTransactionHandle
   * reads under the same key that registerTransactionHandle writes.
   */
  public String PCD_SID = "com.sap.portal.pcd";
	
  public PlTxManagerProxy() {
  	  	
  }	

  //-------------------------------------------------------------------------

  /**
   * Proxy for TxManager.required()
   */
  @Override
  public IPlTxTicket required() throws PlTxRollbackException {
    try {
      // The wrapper must be passed back unchanged, because commitLevel and leaveLevel cast it to
      // PlTxTicketProxy to reach the TransactionTicket inside.
      TransactionTicket txTicket = TxManager.required();
      return new PlTxTicketProxy(txTicket);
    }
    catch (TxRollbackException e) {
      // Keeps the original message and chains the TxRollbackException as cause.
      throw new PlTxRollbackException(e.getMessage(), e);
    }
    catch (TxException e) {
      throw new PlRuntimeException(
        "PlTxManagerProxy.required: unexpected TxException", e);
    }
  }
  
  //-------------------------------------------------------------------------

  /**
   * Proxy for TxManager.requiresNew()
   */
  @Override
  public IPlTxTicket requiresNew() {
    try {
      // Unlike required, no TxRollbackException clause exists here, so every TxException becomes
      // PlRuntimeException.
      TransactionTicket txTicket = TxManager.requiresNew();
      return new PlTxTicketProxy(txTicket);
    }
    catch (TxException e) {
      throw new PlRuntimeException(
        "PlTxManagerProxy.requiresNew: unexpected TxException", e);
    }
  }
  
  //-------------------------------------------------------------------------

  /**
   * Proxy for TxManager.setRollbackOnly()
   */
  @Override
  public void setRollbackOnly() {
    try {
      TxManager.setRollbackOnly();
    }
    catch (TxException e) {
      throw new PlRuntimeException(
        "PlTxManagerProxy.setRollbackOnly: unexpected TxException", e);
    }
  }
  
  //-------------------------------------------------------------------------

  /**
   * Proxy for TxManager.commitLevel(TransactionTicket)
   */
  @Override
  public void commitLevel(IPlTxTicket ticket)
    throws PlTxRollbackException
  {
    try {
      // The ticket must be a PlTxTicketProxy: any other IPlTxTicket implementation fails the cast
      // with ClassCastException, and a null ticket fails with NullPointerException instead of
      // being passed on as in leaveLevel.
      TxManager.commitLevel(((PlTxTicketProxy)ticket).getTransactionTicket());
    }
    catch (TxRollbackException e) {
      // Unwraps the rollback so callers see the underlying failure. With no cause, the
      // TxRollbackException itself is wrapped. If the cause is a PcdRuntimeException that has its
      // own cause, that inner cause is wrapped. Otherwise the direct cause is wrapped. Example: a
      // rollback caused by a PcdRuntimeException that was caused by exception X gives
      // PlTxRollbackException(X).
      if (e.getCause() == null) {
        throw new PlTxRollbackException(e);
      }

      if (e.getCause() instanceof PcdRuntimeException) {
        PcdRuntimeException ex = (PcdRuntimeException) e.getCause(); 
        if (ex.getCause() != null) {
          throw new PlTxRollbackException(ex.getCause());
        }
      }
      // Reached for causes that are not PcdRuntimeException, and for a PcdRuntimeException without
      // its own cause, which is then wrapped itself.
      throw new PlTxRollbackException(e.getCause());
    }
    catch (TxException e) {
      throw new PlRuntimeException(
        "PlTxManagerProxy.commitLevel: unexpected TxException", e);
    }
  }
  
  //-------------------------------------------------------------------------

  /**
   * Proxy for TxManager.leaveLevel(TransactionTicket)
   */
  @Override
  public void leaveLevel(IPlTxTicket ticket)
    throws PlTxRollbackException
  {
    try {
			// A null ticket skips the cast and is passed through as null, while a non-null ticket
			// must be a PlTxTicketProxy.
			if (ticket != null) {
        TxManager.leaveLevel(((PlTxTicketProxy)ticket).getTransactionTicket());
      }
      else {
        TxManager.leaveLevel(null);
      }
    }
    catch (TxRollbackException e) {
      throw new PlTxRollbackException(e.getMessage(), e);
    }
    catch (TxException e) {
      throw new PlRuntimeException(
        "PlTxManagerProxy.leaveLevel: unexpected TxException", e);
    }
  }	

  //-------------------------------------------------------------------------

  /**
   * Proxy for TxManager.registerSynchronization()
   */
  public void registerSynchronization(String sid, Synchronization sync) {
    try {
      TxManager.registerSynchronization(sid, sync);
    }
    catch (TxException e) {
      throw new PlRuntimeException("PlTxManagerProxy.registerSynchronization(): " +
                                   "unexpected TxException", e);
    }
  }
  
  //-------------------------------------------------------------------------

  /**
   * Proxy for TxManager.getRegisteredSynchronization()
   */
  public Synchronization getRegisteredSynchronization(String sid) {
    try {
      // without an active transaction there is no registered synchronization
      if (!TxManager.isTxActive()) {
        return null;
      }
      return TxManager.getRegisteredSynchronization(sid);
    }
    catch (TxDemarcationException eTxDemarc) {
      // A TxDemarcationException gets its own message about a rollback-only transaction, and other
      // TxExceptions fall to the generic message below.
      throw new PlRuntimeException("try to retrieve transaction handle" +
          " for transaction which is rollback only", eTxDemarc);
    }
    catch (TxException e) {
      throw new PlRuntimeException("PlTxManagerProxy.getRegisteredSynchronization: "+
                                   "unexpected TxException", e);
    }
  }
  
  //-------------------------------------------------------------------------

  /**
   * Proxy for TxManager.isTxActive()
   */
  public boolean isTxActive() {
    try {
      return TxManager.isTxActive();
    }
    catch (TxException e) {
      throw new PlRuntimeException("PlTxManagerProxy.isTxActive: "+
                                   "unexpected TxException", e);
    }
  }
  
  //-------------------------------------------------------------------------

  /**
   * Proxy for TxManager.isTxMarkedRollback()
   */
  @Override
  public boolean isTxMarkedRollback() {
    try {
      return TxManager.isTxMarkedRollback();
    }
    catch (TxException e) {
      throw new PlRuntimeException("PlTxManagerProxy.isTxMarkedRollback: "+
                                   "unexpected TxException", e);
    }
  }

  //-------------------------------------------------------------------------

  /**
   * gets the associated <code>Synchronization</code> instance
   */  
  @Override
  public Synchronization getTransactionHandle(){
    // Returns null when no transaction is active, because getRegisteredSynchronization checks
    // isTxActive before the lookup.
    return this.getRegisteredSynchronization(PCD_SID);
  }
  
  /**
   * registers an instance of a <code>Synchronization</code> implementation
   * at an active transaction
   */
  @Override
  public void registerTransactionHandle(Synchronization transactionHandle){
    // Any TxException from the registration is rethrown as PlRuntimeException by
    // registerSynchronization.
    this.registerSynchronization(this.PCD_SID, transactionHandle);
  }
  
  //-------------------------------------------------------------------------
  
  @Override
  public boolean isJ2eeEngineAvailable(){
    // Always true, and no check is made.
    return true;  	
  }
}
