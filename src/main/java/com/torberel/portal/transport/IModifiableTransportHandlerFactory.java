package com.torberel.portal.transport;

import java.util.Hashtable;

/**
 * Class providing instances of <c>ITransportHandler</c>'s.
 */
public interface IModifiableTransportHandlerFactory extends ITransportHandlerFactory {

    /**
     * Get the specified handler for a Key.
     * @param theKeyString The key string the needed transport handler.
     * @param iImportModifier The import modifier to use in conjunction with the handler.
     * @param parameters Further parameters for creating the transport handler.
     * @return The transport handler instance.
     * @throws TransportException if the handler cannot be provided.
     */
    public Object getTransportHandler( String theKeyString, IImportModifier iImportModifier, Hashtable parameters ) throws TransportException;


}
