/*
 * Reads and writes two master resources as streams, one for names and one for descriptions. Each
 * write takes a recoveryMode flag and can throw CannotPersistItemException.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.CannotPersistItemException;

import java.io.InputStream;

public interface ITextPersistencyManager extends IPersistencyManager {

    public InputStream getMasterResourceForNames();
    public InputStream getMasterResourceForDescriptions();
    public void putMasterResourceForNames(InputStream masterResourceForNames, boolean recoveryMode) throws CannotPersistItemException;
    public void putMasterResourceForDescriptions(InputStream masterResourceForDescriptions, boolean recoveryMode) throws CannotPersistItemException;

}
