/*
 * Contract for storing designs. Design content and design info are read as streams, by design info
 * or by id. Inserts, updates and deletes take a recoveryMode flag and report failure through the
 * exceptions they declare.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.CannotDeleteItemException;
import com.torberel.portal.design.CannotLockDesignException;
import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.IPortalDesignInfo;

import java.io.InputStream;

public interface IDesignPersistencyManager extends IPersistencyManager {

    public InputStream getDesign(IPortalDesignInfo design);
    public InputStream getDesignInfo(String designId);
    /**
     * Insert receives the parent design's info alongside the new design and its zip stream.
     */
    public void insertDesign(IPortalDesignInfo design, IPortalDesignInfo parentDesignInfo, InputStream designZipStream, boolean recoveryMode) throws CannotPersistItemException;
    public void updateDesign(IPortalDesignInfo design, InputStream designZipStream, boolean recoveryMode) throws CannotPersistItemException;
    public void updateDesignInfo(IPortalDesignInfo design, boolean recoveryMode) throws CannotPersistItemException;
    public void deleteDesign(IPortalDesignInfo design, boolean recoveryMode) throws CannotDeleteItemException;
    public String[] getAvailableDesigns() throws PersistencyManagerException;
    /**
     * Locks are keyed by design id, owner id and lock key. Setting a lock can fail with
     * CannotLockDesignException, while releasing one reports the outcome as a boolean.
     */
    public void setLock(String designId, String ownerId, String lockKey) throws CannotLockDesignException;
    public boolean releaseLock(String designId, String ownerId, String lockKey);
    public boolean isPersistentForPreferredServerType(String sId);
    public boolean isCrazyStringHandlingEnabled();

}
