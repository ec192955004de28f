/*
 * Callbacks for a transaction: notices as objects or parameters are added, a beforeCompletion hook
 * that may throw a checked exception, and afterCompletion with an int status.
 */
package com.torberel.portal.pcd.pl.transaction;

import com.torberel.portal.pcd.gl.xfs.XfsObject;

public interface ITransactionListener
{
    public void beforeCompletion(TransactionHandle k_transHandle) throws Exception;

    public void afterCompletion(TransactionHandle k_transHandle, int status);

    public void addingObjectToTransaction(TransactionHandle k_transHandle, XfsObject xfsObject, boolean deleted);

    public void addingParameterToTransaction(TransactionHandle k_transHandle, String key, Object newValue, Object oldValue);
}
