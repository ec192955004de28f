/*
 * Reads the value pool as a stream and replaces it from a stream; the write takes a recoveryMode
 * flag.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.CannotPersistItemException;

import java.io.InputStream;

public interface IValuePoolPersistencyManager extends IPersistencyManager{

    public InputStream getValuePool();
    public void updateValuePool(InputStream valuepool, boolean recoveryMode) throws CannotPersistItemException;

}
