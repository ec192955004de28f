package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NamingException;

/**
 * Relation with source and target anchors.
 */

public interface IBasicRelation extends IBasicContext {
    

	/**
	 * Modifies source anchor.
	 * @param source    source anchor
	 */
	public void setSource(TransactionHandle transactionHandle, RelationAnchor source) throws NamingException;
	
	/**
	 * Modifies target anchor.
	 * @param target    target anchor
	 */
	public void setTarget(TransactionHandle transactionHandle, RelationAnchor target) throws NamingException;
    
	
    /**
	 * Delivers source relation anchor.
	 * @return    anchor or null in case of unset
	 */
	public RelationAnchor getSource(TransactionHandle transactionHandle) throws NamingException;
	
	
	/**
	 * Delivers target relation anchor.
	 * @return    anchor or null in case of unset
	 */
	public RelationAnchor getTarget(TransactionHandle transactionHandle) throws NamingException;
    
}//IBasicRelation
