/*
 * Gives every ITransactionListener callback an empty body, so a subclass overrides only the hooks
 * it needs; beforeCompletion keeps its throws clause, so overrides may still throw checked
 * exceptions.
 */
package com.torberel.portal.pcd.pl.transaction;

import com.torberel.portal.pcd.gl.xfs.XfsObject;

/**
 * Transaction listener with empty default implementations.
 */
public abstract class AbstractTransactionListener implements ITransactionListener
{

    public void beforeCompletion(TransactionHandle k_transHandle) throws Exception
    {
    }

    public void afterCompletion(TransactionHandle k_transHandle, int status)
    {
    }

    public void addingObjectToTransaction(TransactionHandle k_transHandle, XfsObject xfsObject, boolean deleted)
    {
    }

    public void addingParameterToTransaction(TransactionHandle k_transHandle, String key, Object newValue, Object oldValue)
    {
    }

}
