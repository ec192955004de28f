/*
 * Same pattern as the design contract, but for design parts. Content and info are read as streams,
 * writes take a recoveryMode flag, and the ids of the available parts can be listed.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.CannotDeleteItemException;
import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.IPortalDesignPartInfo;

import java.io.InputStream;

public interface IDesignpartPersistencyManager extends IPersistencyManager{

    public InputStream getDesignPart(IPortalDesignPartInfo designpart);
    public InputStream getDesignPartInfo(String designpartId);

    public void insertDesignPart(IPortalDesignPartInfo  designpart, InputStream designpartZipStream, boolean recoveryMode) throws CannotPersistItemException;
    public void updateDesignPart(IPortalDesignPartInfo  designpart, InputStream designpartZipStream, boolean recoveryMode) throws CannotPersistItemException;
    public void updateDesignPartInfo(IPortalDesignPartInfo  designpart, boolean recoveryMode) throws CannotPersistItemException;

    /**
     * Deletion fails with CannotDeleteItemException rather than the CannotPersistItemException
     * that the writes use.
     */
    public void deleteDesignPart(IPortalDesignPartInfo designpart,boolean recoveryMode) throws CannotDeleteItemException;

    /**
     * Unlike getAvailableDesigns, this listing declares no checked exception.
     */
    public String[] getAvailableDesignParts();

}
