/*
 * Marks cached navigation nodes as comparable with one another.
 */
package com.torberel.portal.navigation.cache;

import com.torberel.portal.navigation.INavigationNode;

public interface ICacheNavigationNode extends INavigationNode, Comparable {

}
