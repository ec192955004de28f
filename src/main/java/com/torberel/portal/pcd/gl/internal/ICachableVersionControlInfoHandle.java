/*
 * Defers a version control lookup: the caller passes its context and receives an
 * IVersionControlInfo, or gets a NamingException.
 */
package com.torberel.portal.pcd.gl.internal;

import com.torberel.portal.pcd.gl.IVersionControlInfo;

import javax.naming.NamingException;

public interface ICachableVersionControlInfoHandle {
	
	public IVersionControlInfo getVersionControlInfo(Object callerContext) throws NamingException;
	
}
