package com.torberel.portal.pcd.gl.internal;

/**
 * Tells a caller whether its level actually began a transaction.
 */
public interface IPlTxTicket {

	/**
	 * is called in order to check if the transaction layer has really started
	 * the transaction context on this level
	 * @return true if the transaction layer has started a new transaction context
	 * @return false if the transaction layer has done nothing
	 */
	public boolean wasStarted();
}
