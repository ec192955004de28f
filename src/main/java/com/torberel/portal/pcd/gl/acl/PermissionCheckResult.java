package com.torberel.portal.pcd.gl.acl;

/**
 * Tri-state result codes returned by IExternalPermissionHandler.hasPermission.
 */
public interface PermissionCheckResult {

	public final static int NO_PERMISSION = 0;			// For some reason, deny access
	public final static int HAS_PERMISSION = 1;			// For some reason, grant access
	/**
	 * Lets the handler abstain so that the caller falls back to its own checks.
	 */
	public final static int NO_DECISION = 2;			// Neither grant nor deny access
	
}
