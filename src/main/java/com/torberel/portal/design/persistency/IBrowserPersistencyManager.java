/*
 * Reads the browser descriptor handler as a stream and replaces it from a stream. The update takes
 * a recoveryMode flag and can fail with CannotPersistItemException.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.CannotPersistItemException;

import java.io.InputStream;

public interface IBrowserPersistencyManager extends IPersistencyManager{

    public InputStream getBrowserDescriptorHandler();
    public void updateBrowserDescriptorHandler(InputStream browserdescriptorhandler, boolean recoveryMode) throws CannotPersistItemException;

}
