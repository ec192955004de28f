package com.torberel.portal.prt.registry.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A class to have easy access to input streams.
 *
 */
public class StreamSource
    implements IStreamSource
{
    /**
     * Exactly one source is expected. If several are set, getInputStream prefers properties, then
     * file, then bytes.
     */
    protected Properties mm_properties = null;
    protected File mm_file = null;
    protected byte[] mm_bytes = null;

    /**
     * Creates a StreamSource object from Properties.
     * @param properties the properties
     */
    public StreamSource(Properties properties)
    {
        mm_properties = properties;
    }

    /**
     * Creates a StreamSource object from a File.
     * @param file the file
     */
    public StreamSource(File file)
    {
        mm_file = file;
    }

    /**
     * Creates a StreamSource object from a byte array.
     * @param bytes the byte array
     */
    public StreamSource(byte[] bytes)
    {
        mm_bytes = bytes;
    }

    /**
     * Obtains the inputstream object.
     * @return the input stream of the source, or null if there is no source
     * @throws IOException an IO error occured
     */
    public InputStream getInputStream()
        throws IOException
    {
        if (mm_properties != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Properties are serialized again on every call, so later changes to them show up in
            // new streams.
            mm_properties.store(baos, "");
            baos.close();
            return new ByteArrayInputStream(baos.toByteArray());
        }
        else
            if (mm_file != null)
            {
                // Each call opens a new file handle, and the caller must close it.
                return new FileInputStream(mm_file);
            }
            else
                if (mm_bytes != null)
                {
                    // The stream reads the array directly, so changes to the array are visible to
                    // the stream.
                    return new ByteArrayInputStream(mm_bytes);
                }
        // Reached only when every source is null.
        return null;
    }

    /**
     * Returns whether or not the StreamSource contains a set of Properties.
     * @return true, if the StreamSource contains a set of Properties, else false.
     */
    public boolean containsProperties()
    {
        if (mm_properties != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Get Properties if any contained.
     * @return a set of properties or null
     */
    public Properties getProperties()
    {
        if (containsProperties())
        {
            return mm_properties;
        }
        else
        {
            return null;
        }
    }
}
