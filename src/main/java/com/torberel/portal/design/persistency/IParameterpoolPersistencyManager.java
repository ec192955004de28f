/*
 * Reads the parameter pool as a stream and replaces it from a stream; the write takes a
 * recoveryMode flag.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.CannotPersistItemException;

import java.io.InputStream;

public interface IParameterpoolPersistencyManager extends IPersistencyManager {

    public InputStream getParameterPool();
    public void updateParameterPool(InputStream inputStream, boolean recoveryMode) throws CannotPersistItemException;

}
