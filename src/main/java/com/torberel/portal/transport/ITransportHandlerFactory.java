package com.torberel.portal.transport;

import java.util.Hashtable;

/**
 * Class providing instances of <c>ITransportHandler</c>'s.
 */
public interface ITransportHandlerFactory {

    /**
     * Get the specified handler of a certain type. Valid types are e.g.
     * value of <code>TRANSPORTHANDLER_ID</code> in classes <code>ILockHandler</code>,
     * <code>IResourceInsertController</code>,<code>IReference</code>,<code>IUniqueNameProvider</code>,
     * <code>IImportResultHandler</code>,  <code>IImportModifier</code>, and the same field for
     * <code>IExportHandler</code> classes.
     * @param theKeyString The key string the needed transport handler.
     * @param parameters Further parameters for creating the transport handler
     * @return The ITransport handler instance.
     * @throws TransportException if a problem occurs in the transport.
     */
    public Object getTransportHandler( String theKeyString, Hashtable parameters ) throws TransportException;

}
