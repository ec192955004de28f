package com.torberel.portal.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * @see ITransportDataOutput
 */
public interface ITransportDataInput
{

    /**
     * Gets a list of TransportDataEntry instances that are available in
     * this input.
     */
    public List<? extends TransportDataEntry> getEntryList() throws IOException;

    /**
     * Gets a TransportDataEntry given a entry name.
     */
    public TransportDataEntry getEntry(String aEntryName) throws IOException;

    /**
     * Gets an input stream to read from the data associated with
     * the given entry.
     */
    public InputStream getInputStream(TransportDataEntry aEntry) throws IOException;

    /**
     * Gets the descriptor for the (physical) object belonging to this
     * input.
     */
    public IObjectDescriptor getObjectDescriptor() throws IOException;

}
