/*
 * Declares the basic operations of a PCD object: unit membership and unit-internal name, tree id,
 * reading, modifying and withdrawing attributes, its name and basic type, validity, modification
 * state and last change date. Most operations take a TransactionHandle.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.Date;

import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;

/**  
 * Interface descriptor for PCD access layer Pcd object.
 */        

public interface IBasicObject {
    
    
    /**
     * Four distinct int codes, one for each object kind named by the constants.
     */
    static class Type {
        public static final int CONTEXT = 1;
        public static final int RELATION = 2;
        public static final int DELTALINK = 3;
        public static final int LINKREF = 4;
    }
    
    /** Gets the unit of the PcdObject. */
    public  IBasicUnit getUnit(TransactionHandle transactionHandle) throws NamingException;
    public boolean isPartOfUnit(TransactionHandle transactionHandle) throws NamingException;
    public boolean isRootOfUnit(TransactionHandle transactionHandle) throws NamingException;
    public PcdName getUnitInternalName();
    public PcdName getUnitInternalNameUncloned();
    
    public int getTreeId();
    
    /**
     * One overload takes a load flag and the other a list of attribute ids.
     */
    public IPcdAttributes getAttributes(TransactionHandle transactionHandle, boolean loadIntegrated) throws NamingException;
    public IPcdAttributes getAttributes(TransactionHandle transactionHandle, String[] ids) throws NamingException;
    public void modifyAttributes(TransactionHandle transactionHandle, ModificationItem[] modificationItems)
                 throws NamingException;
    /**
     * One overload withdraws all changes and the other only the changes to the given attribute
     * ids.
     */
    public void withdrawModifications(TransactionHandle transactionHandle) throws NamingException;
    public void withdrawModifications(TransactionHandle transactionHandle, String[] ids) throws NamingException;
    
    public PcdName getName();
    public String getAtomicName() throws NamingException;
    
    public int getBasicType();
    
    public boolean isValid(TransactionHandle transactionHandle);
    
    public IDlModificationState getDlModificationState(TransactionHandle transactionHandle) throws NamingException;
    
    public Date getDateOfLastChange(TransactionHandle transactionHandle) throws NamingException;
   
} // IBasicObject
