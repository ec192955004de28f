/*
 * An ACL handle that can also create an internal ACL for an object id and return it later through
 * getInternalAcl.
 */
package com.torberel.portal.pcd.gl.internal;

import com.torberel.portal.pcd.gl.IAcl;
import com.torberel.portal.pcd.gl.IAclHandle;
import com.torberel.portal.pcd.gl.PermissionControlException;

public interface IEnhancedAclHandle extends IAclHandle {

	public static final String OBJECT_ID_SUFFIX = ".Internal";
	
	public IAcl createInternalAcl(Object objectId) throws PermissionControlException;
	
	public IAcl getInternalAcl();
	
}
