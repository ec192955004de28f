/*
 * Declares the design storage operations: reading designs and their info, saving or previewing
 * them, deleting, listing, clearing caches and per-session locks, each keyed by a design id or
 * info.
 */
package com.torberel.portal.design.design;

import com.torberel.portal.design.CannotDeleteItemException;
import com.torberel.portal.design.CannotLockDesignException;
import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.marshaller.MarshallerException;

public interface IDesignMarshaller {

	/**
	 * An implementation may return null when the store gives no stream for the design.
	 */
	public Design getDesign(IPortalDesignInfo designInfo) throws MarshallerException;

	public IPortalDesignInfo getDesignInfo(String designId);

	/**
	 * When preview is true, modified flags are left set, so a later non-preview save still writes
	 * the design.
	 */
	public void updateDesign(final Design v, final boolean preview) throws CannotPersistItemException;

	public void updateDesignInfo(final IPortalDesignInfo designInfo, final boolean preview) throws CannotPersistItemException;

	public void insertDesign(final Design design, final IPortalDesignInfo templateDesignInfo, final boolean preview) throws CannotPersistItemException;

	public void deleteDesign(final IPortalDesignInfo designInfo) throws CannotDeleteItemException;

	public String[] getAvailableDesigns() throws MarshallerException;

	public void clearCache(String designId);

	public void setLock(String designId, String userId, String sessionId) throws CannotLockDesignException;

	public boolean releaseLock(String designId, String userId, String sessionId);

	public boolean isPersistentForPreferredServerType(String designId);

}
