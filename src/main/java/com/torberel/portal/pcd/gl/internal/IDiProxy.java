/*
 * Version control hook used around unit edits: objects are added to version control, checked out
 * before edit or delete, and queried for version control info either directly or through a
 * cacheable handle.
 */
package com.torberel.portal.pcd.gl.internal;

import com.torberel.portal.pcd.gl.IUnit;
import com.torberel.portal.pcd.gl.IVersionControlInfo;

import javax.naming.NamingException;

public interface IDiProxy {
	
	public void addToVersionControl(String iname, Object containerId, Object tlcId, String lastChange, String lastChangeGlobal) throws NamingException;
	
	/**
	 * The check and check-out methods each take the unit, the object id and a tlcId, with the two
	 * ids passed as untyped Objects.
	 */
	public void ensureEditingAllowed(IUnit unit, Object objectId, Object tlcId) throws NamingException;
	
	public void checkOutForEdit(IUnit unit, Object objectId, Object tlcId) throws NamingException;
	
	public void checkOutForDelete(IUnit unit, Object objectId, Object tlcId) throws NamingException;
	
	public IVersionControlInfo getVersionControlInfo(IUnit unit, Object objectId) throws NamingException;
	
	public ICachableVersionControlInfoHandle getCachableVersionControlInfoHandle(IUnit unit, Object objectId) throws NamingException;
	
    public void setDevelopmentComponent(IUnit unit, Object objectId, Object tlcid, String lastChange, String lastChangeGlobal) throws NamingException;
	
}
