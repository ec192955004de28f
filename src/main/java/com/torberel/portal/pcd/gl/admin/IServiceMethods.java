/*
 * Declares queries returning a set of cluster instance ids and a single cluster instance id.
 */
package com.torberel.portal.pcd.gl.admin;

import java.util.Set;

public abstract interface IServiceMethods {
	public abstract Set<Integer> getClusterInstanceIds();
	public abstract Integer getClusterInstanceId();
}
