package com.torberel.portal.prt.registry.content;

import java.io.IOException;
import java.io.InputStream;

/**
 * An object that has a stream source will return an InputStream.
 * 
 * @see InputStream
 */
public interface IStreamSource
{

    /**
     * Retrieve an InputStream for the underlying data.
     * @return an InputStream
     * @throws IOException if an error occurs
     * @see InputStream
     */
    InputStream getInputStream()
        throws IOException;
}
