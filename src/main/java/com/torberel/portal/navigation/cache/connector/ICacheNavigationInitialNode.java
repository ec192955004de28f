package com.torberel.portal.navigation.cache.connector;

import java.util.List;

/**
 * implemented by object types to be used for retrieving initial nodes for
 * CacheNavigationConnector.
 */
public interface ICacheNavigationInitialNode {

	String getDiscriminator();

	List getEntryPointNames();

	/**
	 * Redeclared so implementors define equality for initial-node lookups.
	 */
	boolean equals(Object obj);

}
