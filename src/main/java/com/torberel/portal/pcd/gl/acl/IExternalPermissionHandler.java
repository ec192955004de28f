/*
 * Callback that decides permission for a unit's objects and returns an int result; it is
 * registered per unit internal name through IPcdInternalUtils.
 */
package com.torberel.portal.pcd.gl.acl;

import javax.naming.Name;
import javax.naming.NamingException;

public interface IExternalPermissionHandler {
	public int hasPermission(Name unitInternalName, Name objectName, Object aclObject, boolean followInheritance) throws NamingException;
}
