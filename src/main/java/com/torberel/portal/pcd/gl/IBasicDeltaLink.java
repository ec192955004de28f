package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NamingException;

/**
 * Provides targeting for Links   
 */

public interface IBasicDeltaLink extends IBasicContext {
     

	/**
	 * Create or modify target anchor.
	 * @param target    target anchor
	 */
	public void setTarget(TransactionHandle transactionHandle, 
	                      RelationAnchor target, boolean returnSimpleExceptions)
	throws NamingException;
    
	
	/**
	 * Delivers target relation anchor.
	 * @return    anchor or null in case of unset
	 */
	public RelationAnchor getTarget(TransactionHandle transactionHandle) throws NamingException;
	
}
