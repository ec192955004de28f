/*
 * Attribute set whose getFilteredIds returns the ids matching a filter map.
 */
package com.torberel.portal.pcd.gl;

import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

public interface IStackedPcdAttributes extends IPcdAttributes {
	
	public Set getFilteredIds(Map filterMap) throws NamingException;
	
}
