package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import javax.naming.NamingException;

/**
 * {@link IPostImportOperation} represents a post import operation, which is executed for an {@link ITransportProcess} during post import.
 *
 */
public interface IPostImportOperation {

    /**
     * Returns the process ID of the {@link ITransportProcess} to which this {@link IPostImportOperation} belongs.
     * @return an {@link ITransportProcess} ID.
     */
    public String getProcessId();
    
    /**
     * Executes the post import operation.
     * @param anXfsTransHandle a transaction handle, which should be used during the execution of the operation.
     * @param anXfsTxOperation the type of the process event.
     * @throws NamingException if an exception occures during the execution of the operation.
     */
    public void execute(TransactionHandle anXfsTransHandle, int anXfsTxOperation) throws NamingException;
}
