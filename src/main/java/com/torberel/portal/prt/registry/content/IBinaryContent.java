package com.torberel.portal.prt.registry.content;

import java.io.InputStream;

/**
 * An object that has a binary content is an object that will store a datasource.
 * 
 * @see InputStream
 */
public interface IBinaryContent extends IPropertyContent
{

    /**
     * Retrieve the InputStream of this datasource. Implementations have to make sure a
     * proper InputStream can be delivered.
     *
     * @return a InputStream
     * @throws ContentException if an error occurs
     * @see InputStream
     */
    InputStream getInputStream()
        throws ContentException;
}
