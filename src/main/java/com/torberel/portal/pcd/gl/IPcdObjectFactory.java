package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.internal.IPlTxManager;

/**
 * Interface for the creation of different PCD support objects. Create an instance of this
 * interface via <code>com.torberel.portal.pcd.gl.PcdObjectFactoryFactory</code>
 * 
 * @see com.torberel.portal.pcd.gl.PcdObjectFactoryFactory
 */

public interface IPcdObjectFactory extends IPcdInternalUtils {

	/**
	 * Returns <code>true</code> if <code>IPcdObjectFactory.ENVIRONMENT_PRINCIPAL_ID</code>
	 * must be supplied in PCD environments.
	 */
	public boolean securityPrincipalRequired();
	
	/**
	 * Returns a transaction manager.
	 */
	public IPlTxManager getTxManager();

	/**
	 * Returns the user id that stands in for the caller when a transaction has no principal of its
	 * own.
	 */
	public String getAnonymousTransactionUserId();

	/**
	 * Publishes changes of content, structure and permissions if necessary.
	 */
	public void publishChanges();

}
