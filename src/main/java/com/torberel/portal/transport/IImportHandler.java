package com.torberel.portal.transport;

import java.util.Hashtable;

/**
 * Interface of the requirements on an import handler. An import handler is responsible for transferring the transport objects from
 * the data stream to the repository.
 */
public interface IImportHandler {
    /** The id specifying the import handler.*/
    public static final String TRANSPORTHANDLER_ID = IImportHandler.class.getName();

    /**
     * Method for processing the import of one object.
     * @param aImportDescriptor The object description of the obejct that is transfered
     * @param theDataInput The transfer data stream.
     * @param theParameters Map with parameters.
     * @throws TransportException If a problem occurrs during transfer.
     */
    public void importObject(IImportDescriptor aImportDescriptor, ITransportDataInput theDataInput, Hashtable theParameters) throws TransportException;
}
