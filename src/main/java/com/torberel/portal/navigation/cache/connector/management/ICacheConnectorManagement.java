/*
 * Declares the management operations a cacheable navigation connector offers. These cover reading
 * and applying cache configuration per data type, enabling and disabling the cache, and clearing
 * or synchronizing the whole cache, one region or one entry. The interface also covers listing
 * region entries, statistics, cached node lookup and sending cluster events. Outcomes come back as
 * OperationStatus or a subclass such as EnableOperationStatus.
 */
package com.torberel.portal.navigation.cache.connector.management;

import com.torberel.portal.navigation.AbstractNavigationConnectorNode;
import com.torberel.portal.navigation.cache.connector.CacheConnectorDataType;
import com.torberel.portal.navigation.cache.connector.ICacheNavigationInitialNode;
import com.torberel.portal.navigation.cache.util.CacheEntry;
import com.torberel.portal.navigation.cache.util.ICacheConfiguration;
import com.torberel.portal.navigation.cache.util.ICacheStatistics;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public interface ICacheConnectorManagement {

	public String getConnectorName();

	public ICacheConfiguration getCacheConfiguration(CacheConnectorDataType dataType);

	public OperationStatus applyCacheConfigurationChanges(CacheConnectorDataType dataType);

	public EnableOperationStatus enableCache(boolean register);

	public OperationStatus disableCache();

	public boolean isConnectorCacheEnabled();

	public boolean isCachable();

	public boolean isConnectorSynchronizeSupported();

	public OperationStatus clearCacheRegion(CacheConnectorDataType dataType);

	public OperationStatus clearCache();

	public OperationStatus clearCacheEntry(CacheConnectorDataType dataType, String entryKey);

	public Set getCacheRegionEntries(CacheConnectorDataType dataType);

	public CacheEntryDecorator createCacheEntryDecorator(CacheConnectorDataType dataType, CacheEntry entry);

	/**
	 * Takes one of the ConnectorCacheClusterEvents constants; the Map overload also carries event
	 * data.
	 */
	public void notifyConnectorEvent(ConnectorCacheClusterEvents event);

	public void notifyConnectorEvent(ConnectorCacheClusterEvents event, Map eventData);

	/**
	 * Returns a CacheNotifierEventResponse, the base of response types such as
	 * GetRemoteCacheContentEventResponse, whose topics the caller then reads.
	 */
	public CacheNotifierEventResponse notifyConnectorEventAndWait(String eventType, ConnectorCacheClusterEvents event,
			Map eventData);

	public OperationStatus synchronizeCacheEntry(CacheConnectorDataType cacheDataType, String key);

	public OperationStatus synchronizeCacheRegion(CacheConnectorDataType cacheDataType);

	public int getMaxNumberOfCacheEntriesToDisplay();

	public ICacheStatistics getCacheStatistics(CacheConnectorDataType dataType);

	public long getLastClearCacheTimestamp();
	
	public AbstractNavigationConnectorNode getNodeFromCache(Hashtable cache, String key, String connectorKey ); 
	
	public ICacheNavigationInitialNode getInitialNodeFromCache(String connectorId);

}
