package com.torberel.portal.navigation;

/**
 * A facade to access configuration data related to the navigation cache
 */
public interface INavigationCacheManagement {
	/** the lookup key for the object implementing the interface */
	public static final String KEY = "com.sap.portal.navigation.service.navigation";

	/**
	 * Get the last modified timestamp of all the connectors
	 *  
	 * @return the lastmodified timestamp
	 */
	public long getLastClearCacheTimestamp();
	
	
	/** the TTL required for the connector */
	public long getCacheTTLByConnector(String connectorKey);
	
	
}
