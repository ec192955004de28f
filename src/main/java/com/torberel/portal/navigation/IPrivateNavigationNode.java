package com.torberel.portal.navigation;

import java.util.List;

/**
 * Package-level access to the parents of an external navigation node.
 */
public interface IPrivateNavigationNode {
	/**
	 * Returns the parents as an untyped List.
	 */
	public List getExtNodeParents();
}
