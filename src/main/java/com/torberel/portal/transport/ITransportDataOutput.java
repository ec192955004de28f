/*
 * Writes transport data: putNextEntry returns the stream receiving one entry's bytes.
 */
package com.torberel.portal.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * @see ITransportDataInput
 */
public interface ITransportDataOutput
{

    public OutputStream putNextEntry(TransportDataEntry aEntry) throws IOException;

}
