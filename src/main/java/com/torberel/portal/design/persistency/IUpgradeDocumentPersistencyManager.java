/*
 * Supplies upgrade documents and images as streams. Of these, only getUpgradeDocument60 has a
 * matching update, which takes a recoveryMode flag.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.CannotPersistItemException;

import java.io.InputStream;

public interface IUpgradeDocumentPersistencyManager extends IPersistencyManager {

    public InputStream getUpgradeDocument60();
    public InputStream getUpgradeDocument50();
    public InputStream get50Images();
    public void updateUpgradeDocument60(InputStream inputStream, boolean recoveryMode) throws CannotPersistItemException;

}
