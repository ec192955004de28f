package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NamingException;

/**
 *  Interface descriptor for PCD access layer PcdLinkRef object.   
 */
public interface IBasicLinkRef extends IBasicObject {
    
    /** Delivers the link target. */
    public String getTarget(TransactionHandle transactionHandle)
    				throws NamingException;
  
}
