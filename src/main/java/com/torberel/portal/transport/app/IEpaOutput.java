package com.torberel.portal.transport.app;

import java.io.IOException;
import java.io.OutputStream;

public interface IEpaOutput {

    /**
     * Returns the stream to which the content of the given entry is written.
     */
    OutputStream putNextEntry(IPackageEntry aEntry) throws IOException;

    /**
 * close and free all resources.
 *
 * @throws  IOException
 */
    void close() throws IOException;
}
