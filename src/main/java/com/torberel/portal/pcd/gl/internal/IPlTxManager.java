/*
 * Manages nested transaction levels: required or requiresNew opens a level and returns a ticket,
 * and that ticket is passed to commitLevel or leaveLevel to close the level.
 */
package com.torberel.portal.pcd.gl.internal;

import javax.transaction.Synchronization;

public interface IPlTxManager {

	public IPlTxTicket required() throws PlTxRollbackException;

	public IPlTxTicket requiresNew();

	public void setRollbackOnly();

	public boolean isTxMarkedRollback();

	public void commitLevel(IPlTxTicket ticket) throws PlTxRollbackException;

	public void leaveLevel(IPlTxTicket ticket) throws PlTxRollbackException;


	public Synchronization getTransactionHandle();

	public void registerTransactionHandle(Synchronization transactionHandle);

    public boolean isJ2eeEngineAvailable();

}
