/*
 * Supplies one exported object's descriptor, its dependencies and its data stream, so
 * ITransport.exportObject can take a handler directly.
 */
package com.torberel.portal.transport;

import java.io.IOException;

public interface IExportHandler {
    public static final String TRANSPORTHANDLER_ID = IExportHandler.class.getName();

    public IObjectDescriptor getObjectDescriptor() throws TransportException;

    public void writeTransportData( ITransportDataOutput theDataOutput ) throws IOException;

    public IDependenciesDescriptor getDependenciesDescriptor() throws TransportException;
}
