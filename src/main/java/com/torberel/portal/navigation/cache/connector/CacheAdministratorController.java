package com.torberel.portal.navigation.cache.connector;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.navigation.CacheAction;
import com.torberel.portal.navigation.INavigationCacheManager;
import com.torberel.portal.navigation.INavigationConnector;
import com.torberel.portal.navigation.INavigationConnectorRegistration;
import com.torberel.portal.navigation.INavigationService;
import com.torberel.portal.navigation.cache.connector.management.CacheEntryDecorator;
import com.torberel.portal.navigation.cache.connector.management.ClearOperationStatus;
import com.torberel.portal.navigation.cache.connector.management.ClearRemoteSelectedEntriesEventResponse;
import com.torberel.portal.navigation.cache.connector.management.ConnectorCacheClusterEvents;
import com.torberel.portal.navigation.cache.connector.management.EnableOperationStatus;
import com.torberel.portal.navigation.cache.connector.management.GetRemoteCacheContentEventResponse;
import com.torberel.portal.navigation.cache.connector.management.ICacheConnectorManagement;
import com.torberel.portal.navigation.cache.connector.management.OperationStatus;
import com.torberel.portal.navigation.cache.connector.management.SaveConfigurationOperationStatus;
import com.torberel.portal.navigation.cache.connector.management.SynchronizeRemoteSelectedEntriesEventResponse;
import com.torberel.portal.navigation.cache.util.CacheEntry;
import com.torberel.portal.navigation.cache.util.ICacheConfiguration;
import com.torberel.portal.navigation.cache.util.ICacheStatistics;
import com.torberel.portal.navigation.cache.util.NavigationCacheException;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.clusterinformation.IClusterInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * CacheAdministratorController is responsible for the system communication
 * between the user interfaces of the cache administrator and connectors
 * configuration. The class is bases on static methods.
 */
public class CacheAdministratorController
{

	/**
	 * Converts between the milliseconds that are stored and the minutes that are shown: 60 * 1000
	 * = 60000.
	 */
	private static final int MS_IN_MINUTES = 60 * 1000;

	private static PPLogger logger = new PPLogger("/Server", "com.sap.portal.navigation.cache");

	private static INavigationService navigationService = null;
	private static INavigationConnectorRegistration navigationRegistrationService = null;

	/**
	 * This suffix marks the local node in display ids. getLocalNodeId adds it and
	 * getRealClusterNodeId strips it.
	 */
	private static String LOCAL_NODE_SUFFIX = " (Local)";

	/**
	 * Get the names of all the connectors that are available on the PWD run
	 * time Connector interfaces are retuned in this method and are not
	 * necessary ones that support the cache interface
	 * . 
	 * @return a set of all the connector names(keys) that they are available on run
	 * time
	 */
	public static Set getAllConnectorNames()
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.getConnectorNames",
				"Enter Method");
		return navigationServiceRegistrationInstance().getAllConnectorKeys();
	}

	/**
	 * Find all the connector names that can be managed in the PWD cache
	 * structure A connector can be managed and only the connector that cannot
	 * be managed are external, AL navigation connectors(like LDAP or database
	 * connectors)
	 * 
	 * @return a set of all the connector names that can be managed
	 */
	public static Set getAllCachableConnectorNames()
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.getAllCachableConnectorNames",
				"Enter Method");
		Set cachalbeConnectors = new HashSet();
		Iterator iter = navigationServiceRegistrationInstance().getAllConnectorKeys().iterator();

		while (iter.hasNext())
		{
			String connectorName = (String) iter.next();
			try
			{
				// A connector that throws here is logged and left out, so one bad connector never
				// stops the listing. If this returns null, the call to isCachable() throws
				// NullPointerException, which is not caught.
				ICacheConnectorManagement connector = getCacheConnectorByName(connectorName);
				if (connector.isCachable())
				{
					cachalbeConnectors.add(connectorName);
				}
			}
			catch (NavigationCacheException e)
			{
				logger.traceThrowableT(TracingConsts.ERROR,
						"CacheAdministratorController.getAllCachableConnectorNames", e,
						"Failed to get cachable connector names");
			}
		}

		return cachalbeConnectors;
	}

	/**
	 * Find all the connector names that can be managed in the PWD cache
	 * structure A connector can be managed and only the connector that cannot
	 * be managed are external, AL navigation connectors(like LDAP or database
	 * connectors)
	 * 
	 * @return a string array of all the connector names that can be managed
	 */
	public static String[] getAllCachableConnectorNamesArray()
	{
		Set names = getAllCachableConnectorNames();
		String[] strNames = (String[]) names.toArray(new String[names.size()]);
		return strNames;
	}

	public static EnableOperationStatus enableCache(String connectorKey)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.enableCache",
				"Enter Method connector name {0} ", connectorKey);
		// The local node is enabled before other nodes are notified. A missing connector marks the
		// whole call as failed even if the local step reported a status.
		EnableOperationStatus status = enableLocalCache(connectorKey);
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			// The remote notification does not change the returned status, so the status reflects
			// only the local result.
			connector.notifyConnectorEvent(ConnectorCacheClusterEvents.ENABLE_CACHE);
		}
		else
		{
			logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.enableCache",
					"Failed to get connector {0} ", connectorKey);
			status = EnableOperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.enableCache",
				"Exit Method status {0} ", status.toString());
		return status;
	}

	public static EnableOperationStatus enableLocalCache(String connectorKey)
			throws NavigationCacheException
	{
		EnableOperationStatus status;

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.enableLocalCache",
				"Enter Method connector name {0} ", connectorKey);

		// Enable the local cache on the local cluster node
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			status = connector.enableCache(true);
		}
		else
		{
			logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.enableLocalCache",
					"Failed to get connector {0} ", connectorKey);
			status = EnableOperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.enableLocalCache",
				"Exit Method status {0} ", status.toString());
		return status;
	}

	public static EnableOperationStatus enableEntireCache() throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.enableEntireCache",
				"Enter Method");
		Set connecotrNamesOnWhichEnableFailed = new HashSet();

		Set connectorNamesSet = getAllCachableConnectorNames();
		Iterator connectorNamesIter = connectorNamesSet.iterator();
		while (connectorNamesIter.hasNext())
		{
			String connectorName = (String) connectorNamesIter.next();
			EnableOperationStatus specificStatus = enableCache(connectorName);
			// MISMATCH_CONFIGURATION counts as a failure, the same as FINISHED_WITH_FAILURE.
			if (specificStatus.equals(EnableOperationStatus.FINISHED_WITH_FAILURE)
					|| specificStatus.equals(EnableOperationStatus.MISMATCH_CONFIGURATION))
			{
				connecotrNamesOnWhichEnableFailed.add(connectorName);
			}
		}

		EnableOperationStatus status = EnableOperationStatus.FINISHED_SUCCESSFULLY;
		if (connecotrNamesOnWhichEnableFailed.isEmpty())
		{
			status = EnableOperationStatus.FINISHED_SUCCESSFULLY;
		}
		else if (connecotrNamesOnWhichEnableFailed.size() < connectorNamesSet.size())
		{
			status = EnableOperationStatus.PARTIALLY_ENABLED;
			// Failed names are attached only in the partial case. The status objects look like
			// shared constants, so the attached set may persist on the shared instance between
			// calls.
			status.setConnecotrNamesOnWhichEnabledFailed(connecotrNamesOnWhichEnableFailed);
		}
		else
		{
			status = EnableOperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.enableEntireCache",
				"Exit Method status {0} ", status.toString());

		return status;
	}

	/**
	 * Disables the entire cache by disabling all connector loaded from the AL
	 * navigation service.
	 * 
	 * @return list of names of all the connectors that the relevant cache could
	 *         not be disabled for them
	 * @throws NavigationCacheException
	 */
	public static List disableEntireCache() throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.disableEntireCache",
				"Enter Method");
		List failedConnectors = new LinkedList();
		// status is only logged; callers see only the list of failed connector names, which is
		// empty when nothing failed.
		OperationStatus status = OperationStatus.FINISHED_SUCCESSFULLY;
		int numberOfFailures = 0;
		Set connectorNamesSet = getAllCachableConnectorNames();
		Iterator connectorNamesIter = connectorNamesSet.iterator();
		while (connectorNamesIter.hasNext())
		{
			String connectorName = (String) connectorNamesIter.next();
			OperationStatus specificStatus = disableCache(connectorName);
			if (specificStatus.equals(OperationStatus.FINISHED_WITH_FAILURE))
			{
				numberOfFailures++;
				failedConnectors.add(connectorName);
			}
		}

		if (numberOfFailures != 0)
		{
			status = OperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.disableEntireCache",
				"Exit Method status {0} ", status.toString());

		return failedConnectors;
	}

	/**
	 * Disable cache for a specifed connector by name.
	 * 
	 * @param connectorKey
	 *            connector name or key
	 * @return operation status
	 * @throws NavigationCacheException
	 *             problem disabling the cache.
	 */
	public static OperationStatus disableCache(String connectorKey)
			throws NavigationCacheException
	{
		OperationStatus status = null;

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.disableCache",
				"Enter Method connector name {0} ", connectorKey);

		// disable the cache for the local node
		status = disablelocalCache(connectorKey);

		// disable the cache remote cluster nodes
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			connector.notifyConnectorEvent(ConnectorCacheClusterEvents.DISABLE_CACHE);
		}
		else
		{
			logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.disableCache",
					"Failed to get connector {0} ", connectorKey);
			status = OperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.disableCache",
				"Exit Method status {0} ", status.toString());
		return status;
	}

	public static OperationStatus disablelocalCache(String connectorKey)
			throws NavigationCacheException
	{

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.disablelocalCache",
				"Enter Method connector name {0} ", connectorKey);

		OperationStatus status;

		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			status = connector.disableCache();
		}
		else
		{
			logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.disablelocalCache",
					"Failed to get connector {0} ", connectorKey);
			status = OperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.disablelocalCache",
				"Exit Method status {0} ", status.toString());
		return status;
	}

	/**
	 * Clear cache for a specifed connector by name.
	 * 
	 * @param connectorKey
	 *            connector name or key
	 * @return operation status
	 * @throws NavigationCacheException
	 *             problem clearing the cache.
	 */
	public static OperationStatus clearCache(String connectorKey) throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.clearCache",
				"Enter Method connector name {0} ", connectorKey);
		OperationStatus status = clearLocalCache(connectorKey);
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			connector.notifyConnectorEvent(ConnectorCacheClusterEvents.CLEAR_CACHE);
		}
		else
		{

			logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.clearCache",
					"Failed to get connector {0} ", connectorKey);
			status = OperationStatus.FINISHED_WITH_FAILURE;
		}
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.clearCache",
				"Exit Method status {0} ", status.toString());
		return status;
	}

	public static OperationStatus clearLocalCache(String connectorKey)
			throws NavigationCacheException
	{

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.clearCache",
				"Enter Method connector name {0} ", connectorKey);

		OperationStatus status = OperationStatus.FINISHED_WITH_FAILURE;
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			// The connector is looked up a second time here; the result is the same as the
			// null-checked lookup above.
			status = getCacheConnectorByName(connectorKey).clearCache();
		}
		else
		{
			logger.trace(TracingConsts.ERROR, "CacheAdministratorController.clearLocalCache",
					"received null connector  ");
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.clearCache",
				"Exit Method status {0} ", status.toString());
		return status;
	}

	/**
	 * clear the local cluster nodes cache entire cache.
	 * 
	 * @return operation status
	 * @throws NavigationCacheException
	 *             of clearing the cache.
	 */
	public static ClearOperationStatus clearLocalEntireCache() throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.clearLocalEntireCache",
				"Enter Method");
		Set connectorNamesSet = getAllCachableConnectorNames();
		Set connecotrNamesOnWhichClearFailed = new HashSet();
		Iterator connectorNamesIter = connectorNamesSet.iterator();
		while (connectorNamesIter.hasNext())
		{
			String connectorName = (String) connectorNamesIter.next();
			OperationStatus status = clearLocalCache(connectorName);
			if (status.equals(OperationStatus.FINISHED_WITH_FAILURE))
			{
				connecotrNamesOnWhichClearFailed.add(connectorName);
			}
		}

		ClearOperationStatus status = ClearOperationStatus.FINISHED_SUCCESSFULLY;
		if (connecotrNamesOnWhichClearFailed.isEmpty())
		{
			status = ClearOperationStatus.FINISHED_SUCCESSFULLY;
		}
		else if (connecotrNamesOnWhichClearFailed.size() < connectorNamesSet.size())
		{
			status = ClearOperationStatus.PARTIALLY_CLEAR;
			status.setConnecotrNamesOnWhichClearFailed(connecotrNamesOnWhichClearFailed);
		}
		else
		{
			status = ClearOperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.clearLocalEntireCache",
				"Exit Method status ", status.toString());
		return status;
	}

	/**
	 * clear the cache for all nodes for entire cache.
	 * 
	 * @return operation status
	 * @throws NavigationCacheException
	 *             of clearing the cache.
	 */
	public static ClearOperationStatus clearEntireCache() throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.clearEntireCache",
				"Enter Method");
		Set connectorNamesSet = getAllCachableConnectorNames();
		Set connecotrNamesOnWhichClearFailed = new HashSet();
		Iterator connectorNamesIter = connectorNamesSet.iterator();
		while (connectorNamesIter.hasNext())
		{
			String connectorName = (String) connectorNamesIter.next();
			OperationStatus status = clearCache(connectorName);
			if (status.equals(OperationStatus.FINISHED_WITH_FAILURE))
			{
				connecotrNamesOnWhichClearFailed.add(connectorName);
			}
		}

		ClearOperationStatus status = ClearOperationStatus.FINISHED_SUCCESSFULLY;
		if (connecotrNamesOnWhichClearFailed.isEmpty())
		{
			status = ClearOperationStatus.FINISHED_SUCCESSFULLY;
		}
		else if (connecotrNamesOnWhichClearFailed.size() < connectorNamesSet.size())
		{
			status = ClearOperationStatus.PARTIALLY_CLEAR;
			status.setConnecotrNamesOnWhichClearFailed(connecotrNamesOnWhichClearFailed);
		}
		else
		{
			status = ClearOperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.clearEntireCache",
				"Exit Method status ", status.toString());
		return status;
	}

	/**
	 * indicates if cache is enabled for the connector.
	 * 
	 * @param connectorKey
	 *            connector name or key
	 * @throws NavigationCacheException
	 *             problem getting the connector.
	 */
	public static boolean isConnectorCacheEnabled(String connectorKey)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.isConnectorCacheEnabled", "Enter Method connector name {0} ",
				connectorKey);
		//get the connector as a cache connector type
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		boolean isEnabled = false;
		if (connector != null)
		{
			isEnabled= connector.isConnectorCacheEnabled();
		}
		else
		{
			logger.trace(TracingConsts.DEBUG,
					"CacheAdministratorController.isConnectorCacheEnabled",
					"Failed to get connector {0} ", connectorKey);
		}
		
		return isEnabled;
	}

	/**
	 * Gets the cache confirguration parameters for the connector represented by
	 * the prefix. The cache comes with a default configuration. gets a
	 * structure of cache configuration context. 
	 * @param connectorKey
	 * 		connector name or key
	 * @param cacheDataType
	 * 		cache data type that uniquely identifies the cases region for the connector
	 * @return cache region configuration details
	 * @throws NavigationCacheException
	 */
	public static CacheConfigContext getCacheConfig(String connectorKey,
			CacheConnectorDataType cacheDataType) throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.getCacheConfig",
				"Enter Method connector name {0} regionName type{1} ", connectorKey,
				cacheDataType.toString());

		CacheConfigContext cacheRegionConfigForDisplay = new CacheConfigContext();
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			ICacheConfiguration cacheRegionConfig = connector.getCacheConfiguration(cacheDataType);
			// change the life time milliseconds to minutes for display purposes
			cacheRegionConfigForDisplay.setPersisted(cacheRegionConfig.isCachePersisted());
			// The stored lifetime is in milliseconds and is shown in whole minutes, truncated.
			// Example: 150000 ms / 60000 = 2 minutes, so the extra 30 s is lost on display.
			cacheRegionConfigForDisplay.setTtl((int) (cacheRegionConfig.getLifeTime() / MS_IN_MINUTES));
			cacheRegionConfigForDisplay.setSize(cacheRegionConfig.getMaxSize());
			cacheRegionConfigForDisplay.setRegionName(cacheRegionConfig.getRegionName());
		}
		else
		{
			logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.getCacheConfig",
					"Failed to get connector {0} ", connectorKey);
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.getCacheConfig",
				"Exit Method config {0} ", cacheRegionConfigForDisplay.toString());
		return cacheRegionConfigForDisplay;
	}

	/**
	 * Save cache configuration parameters for the connector.
	 * @param connectorKey
	 * 		connector name or key
	 * @param cacheDataType
	 * 		cache data type that uniquely identifies the cases region for the connector
	 * @param cacheConfigContext
	 * 		cache configuration context object
	 * @return operation status
	 * @throws NavigationCacheException
	 */
	
	public static SaveConfigurationOperationStatus saveCacheConfig(String connectorKey,
			CacheConnectorDataType cacheDataType, CacheConfigContext cacheConfigContext)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.saveCacheConfig",
				"Enter Method connector name {0} regionName type{1} ", connectorKey,
				cacheDataType.toString());

		SaveConfigurationOperationStatus status = null;
		// Local changes are applied first. Remote nodes then receive the context as a string and
		// rebuild it with CacheConfigContext.toObject, so toString and toObject must stay
		// consistent.
		status = saveLocalCacheConfig(connectorKey, cacheDataType,cacheConfigContext);

		Map eventDataMap = new HashMap();
		eventDataMap.put("CacheConfigContext", cacheConfigContext.toString());
		eventDataMap.put("CacheConnectorDataType", cacheDataType.toString());
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			connector.notifyConnectorEvent(ConnectorCacheClusterEvents.SAVE_CACHE_CONFIGURATION,
					eventDataMap);
		}
		else
		{
			logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.saveCacheConfig",
					"Failed to get connector {0} ", connectorKey);
			// A failure to resolve the connector here overrides the local status. Remote nodes
			// have not been notified in that case.
			status = SaveConfigurationOperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.saveCacheConfig",
				"Exit Method status {0} ", status.toString());

		return status;

	}

	public static SaveConfigurationOperationStatus saveLocalCacheConfig(String connectorKey,
			CacheConnectorDataType cacheDataType, CacheConfigContext cacheConfigContext)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.saveLocalCacheConfig",
				"Enter Method connector name {0} ", connectorKey);

		SaveConfigurationOperationStatus status = SaveConfigurationOperationStatus.FINISHED_SUCCESSFULLY;

		if (cacheDataType != null && cacheConfigContext != null)
		{
			boolean isConfigurationUpdated = false;
			ICacheConnectorManagement cacheConnector = getCacheConnectorByName(connectorKey);
			if (cacheConnector != null)
			{
				ICacheConfiguration currentCacheRegionConfig = cacheConnector
						.getCacheConfiguration(cacheDataType);

				// Each field is written only when it differs, and the connector is asked to apply
				// changes only if at least one field changed. Otherwise the result is
				// UNCHANGED_CONFIGURATION.
				if (cacheConfigContext.getSize() != currentCacheRegionConfig.getMaxSize())

				{
					currentCacheRegionConfig.setMaxSize(cacheConfigContext.getSize());
					isConfigurationUpdated = true;
				}

				if (cacheConfigContext.isPersisted() != currentCacheRegionConfig.isCachePersisted())
				{
					currentCacheRegionConfig.setCachePersisted(cacheConfigContext.isPersisted());
					isConfigurationUpdated = true;
				}

				// Minutes are converted back to milliseconds, for example 2 * 60000 = 120000. The
				// multiplication is done in int before widening to long, so a very large ttl could
				// overflow. A stored lifetime that is not a whole number of minutes always
				// compares unequal and is rewritten.
				long lifeTime = cacheConfigContext.getTtl() * MS_IN_MINUTES; // change
				// minutes
				// to
				// ms
				if (lifeTime != currentCacheRegionConfig.getLifeTime())
				{
					currentCacheRegionConfig.setLifeTime(lifeTime);
					isConfigurationUpdated = true;
				}

				// check if there are changes from last change
				if (isConfigurationUpdated)
				{

					OperationStatus applyStatus = cacheConnector
							.applyCacheConfigurationChanges(cacheDataType);
					if (applyStatus.equals(OperationStatus.FINISHED_WITH_FAILURE))
					{
						status = SaveConfigurationOperationStatus.FINISHED_WITH_FAILURE;
					}
				}
				else
				{
					status = SaveConfigurationOperationStatus.UNCHANGED_CONFIGURATION;
					logger.trace(TracingConsts.DEBUG,
							"CacheAdministratorController.saveCacheConfig",
							"No new values to save configuration changes for");
				}
			}
			else
			{
				logger.trace(TracingConsts.DEBUG,
						"CacheAdministratorController.saveLocalCacheConfig",
						"Failed to get connector {0} ", connectorKey);
				status = SaveConfigurationOperationStatus.FINISHED_WITH_FAILURE;
			}
		}
		else
		{
			logger
					.trace(
							TracingConsts.ERROR,
							"CacheAdministratorController.saveLocalCacheConfig",
							"Recieved null value for cache data type or cache configuration -> ignore save the local cache configuration");
			status = SaveConfigurationOperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.saveLocalCacheConfig",
				"Exit Method status {0} ", status.toString());

		return status;

	}

	/**
	 * Clear the selected cache entries from the cache region
	 * @param connectorKey
	 * 		connector name or key
	 * @param cacheDataType
	 * 		cache data type that uniquely identifies the cases region for the connector
	 * @param selectedKeys
	 * 		selected keys to clear
	 * @param clusterNodeId
	 * 		id of the cluster node for which to apply the cache clear
	 * 
	 * @return Clear status for the clear cache selected entries
	 * @throws NavigationCacheException
	 */
	public static ClearOperationStatus clearSelectedCacheEntries(String connectorKey,
			CacheConnectorDataType cacheDataType, Vector selectedKeys, String clusterNodeId)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.clearSelectedCacheEntries",
				"Enter Method connector name {0} regionName type{1} clusterNodeId {2} ", connectorKey,
				cacheDataType.toString(), clusterNodeId);

		ClearOperationStatus status = ClearOperationStatus.FINISHED_SUCCESSFULLY;

		// clear the local selected resource Ids content if the cluster node ID
		// is
		// the current node
		String localNodeId = getLocalNodeId();
		// getLocalNodeId() carries the " (Local)" suffix, so this matches only ids taken from
		// getClustersIDs(). A bare numeric id for the local node would be treated as remote. A
		// null clusterNodeId makes compareTo throw NullPointerException.
		if (localNodeId.compareTo(clusterNodeId) == 0)
		{
			logger.trace(TracingConsts.DEBUG,
					"CacheAdministratorController.clearSelectedCacheEntries",
					"About to clear selected cache content on local node");
			status = clearLocalSelectedCacheEntries(connectorKey, cacheDataType, selectedKeys);
		}
		else
		{
			logger.trace(TracingConsts.DEBUG,
					"CacheAdministratorController.clearSelectedCacheEntries",
					"About to clear selected cache content on remote node {0} ", clusterNodeId);

			// send an event to the remote cluster node to activate clear for the
			// selected resource Ids content by ID
			Map eventDataMap = new HashMap();
			eventDataMap.put("selectedKeys", ClearRemoteSelectedEntriesEventResponse
					.convertSelectedKeys(selectedKeys));
			eventDataMap.put("CacheConnectorDataType", cacheDataType.toString());
			ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
			if (connector != null)
			{
				ClearRemoteSelectedEntriesEventResponse response = (ClearRemoteSelectedEntriesEventResponse) connector
						.notifyConnectorEventAndWait(clusterNodeId,
								ConnectorCacheClusterEvents.CLEAR_SELECTED_ENTRIES, eventDataMap);
				// A null or invalid reply from the remote node is reported as a failure, not as
				// success.
				if (response != null && response.isResponseContentValid())
				{
					logger
							.trace(TracingConsts.DEBUG,
									"CacheAdministratorController.clearSelectedCacheEntries",
									"Received valid ClearRemoteSelectedEntriesEventResponse {0} from remote cluster id {1}",
									response.toString(), clusterNodeId);
					status = response.getStatusOfRemoteClearOperation();
				}
				else
				{
					logger
							.trace(
									TracingConsts.ERROR,
									"CacheAdministratorController.clearSelectedCacheEntries",
									"ERROR: received invalid response for ClearRemoteSelectedEntriesEventResponse, failed to activate remote clear cache content");
					status = ClearOperationStatus.FINISHED_WITH_FAILURE;
				}

			}
			else
			{
				logger.trace(TracingConsts.DEBUG,
						"CacheAdministratorController.clearSelectedCacheEntries",
						"Failed to get connector {0} ", connectorKey);
				status = ClearOperationStatus.FINISHED_WITH_FAILURE;
			}

		}

		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.clearSelectedCacheEntries", "Exit Method");
		return status;
	}

	/**
	 * Clear the cache entries from the cache region on the local cluster node
	 * matching the selected keys
	 * 
	 * @param connectorKey
	 *            the connector name
	 * @param cacheDataType
	 *        object that reflects the cache region for the selected data type
	 *        .
	 * @param selectedKeys
	 *            selected keys for which to clear the cache
	 * 
	 * @return clear status for the the selected keys
	 * @throws NavigationCacheException
	 */
	public static ClearOperationStatus clearLocalSelectedCacheEntries(String connectorKey,
			CacheConnectorDataType cacheDataType, Vector selectedKeys)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.clearLocalSelectedCacheEntries",
				"Enter Method connector name {0} regionName type{1} ", connectorKey, cacheDataType
						.toString());
		ClearOperationStatus status;
		int numberOfFailures = 0;
		// Get the cache connector from its name
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			Iterator selectedKeysIter = selectedKeys.iterator();
			while (selectedKeysIter.hasNext())
			{
				String entryKey = (String) selectedKeysIter.next();
				OperationStatus entryStatus = connector.clearCacheEntry(cacheDataType,
						entryKey);
				if (entryStatus.equals(OperationStatus.FINISHED_WITH_FAILURE))
				{
					numberOfFailures++;
				}
			}

			if (numberOfFailures == 0)
			{
				status = ClearOperationStatus.FINISHED_SUCCESSFULLY;
			}
			else if (numberOfFailures == selectedKeys.size())
			{
				status = ClearOperationStatus.FINISHED_WITH_FAILURE;
			}
			else
			{
				status = ClearOperationStatus.PARTIALLY_CLEAR;
			}

		}
		else
		{
			logger.trace(TracingConsts.DEBUG,
					"CacheAdministratorController.clearLocalSelectedCacheEntries",
					"Failed to get connector {0} ", connectorKey);
			status = ClearOperationStatus.FINISHED_WITH_FAILURE;
		}
		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.clearLocalSelectedCacheEntries", "Exit Method");
		return status;
	}

	/**
	 * Get the filtered cache region content for the specified parameters
	 * @param connectorKey
	 * 		connector name or key
	 * @param cacheDataType
	 * 		cache data type that uniquely identifies the cases region for the connector
	 * @param filter
	 * 		filter string 
	 * @param clusterNodeId
	 * 		id of the cluster node from which to get the cache content
	 * 
	 * @return cache content that objects is represented by object types as the cache
	 * @throws NavigationCacheException
	 */
	public static Vector getFilteredCacheContent(String connectorKey,
			CacheConnectorDataType cacheDataType, String filter, String clusterNodeId, Vector numOfObjects)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.getFilteredCacheContent",
				"Enter Method connector name {0} regionName type{1} filter expression {2} cluster node id {3} ",
				connectorKey, cacheDataType.toString(), filter, clusterNodeId);

		Vector cacheEntryDecoratorsVec = new Vector();

		String localNodeId = getLocalNodeId();
		// Same rule as in clearSelectedCacheEntries: only the suffixed local id selects the local
		// branch, and a null id throws NullPointerException.
		if (localNodeId.compareTo(clusterNodeId) == 0)
		{
			logger.trace(TracingConsts.DEBUG,
					"CacheAdministratorController.getFilteredCacheContent",
					"About to get cache content from local node");
			cacheEntryDecoratorsVec = getLocalFilteredCacheContent(connectorKey, cacheDataType, filter,
					numOfObjects);
		}
		else
		{
			logger.trace(TracingConsts.DEBUG,
					"CacheAdministratorController.getFilteredCacheContent",
					"About to get cache content from remote node {0} local node is {1}", clusterNodeId,
					localNodeId);
			ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
			// send an event to the remote cluster node to retrieve the cache
			// content
			if (connector != null)
			{
				Map eventDataMap = new HashMap();
				eventDataMap.put("CacheConnectorDataType", cacheDataType.toString());
				eventDataMap.put("filter", filter);

				// Only this remote path converts the display id to a real node id. The clear and
				// synchronize paths send clusterNodeId as given; in those paths a local id always
				// takes the local branch, so only remote ids reach them.
				GetRemoteCacheContentEventResponse response = (GetRemoteCacheContentEventResponse) connector
						.notifyConnectorEventAndWait(getRealClusterNodeId(clusterNodeId),
								ConnectorCacheClusterEvents.GET_REMOTE_CACHE_CONTENT, eventDataMap);
				// On a bad reply, empty content is returned and numOfObjects is left unchanged, so
				// the caller must handle that.
				if (response != null && response.isResponseContentValid())
				{
					logger
							.trace(
									TracingConsts.DEBUG,
									"CacheAdministratorController.getFilteredCacheContent",
									"Received valid GetRemoteCacheContentEventResponse {0} from remote cluster id {1}",
									response.toString(), clusterNodeId);
					cacheEntryDecoratorsVec = response.getRemoteCacheContent();
					numOfObjects.add(response.getRemoteNumOfEntries());
				}
				else
				{
					logger
							.trace(
									TracingConsts.ERROR,
									"CacheAdministratorController.getFilteredCacheContent",
									"ERROR: received invalid response for GetRemoteCacheContentEventResponse, failed to get remote cache content,"
											+ "by default display empty content ");
				}
			}
			else
			{
				logger.trace(TracingConsts.DEBUG,
						"CacheAdministratorController.getFilteredCacheContent",
						"Failed to get connector {0} ", connectorKey);

			}

		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.getFilteredCacheContent",
				"Exit Method");
		return cacheEntryDecoratorsVec;
	}

	/**
	 * Get cache content from the local cluster node.
	 * Each object is represented by the object decorator
	 * 
	 * @param connectorKey
	 *            the connector name
	 * @param cacheDataType
	 *        object that reflects the cache region for the selected data type
	 *        .
	 * @param filterExpression
	 *            the filter expression on the content
	 * 
	 * @return cache content that objects is represented by object types as the cache
	 * @throws NavigationCacheException
	 */
	public static Vector getLocalFilteredCacheContent(String connectorKey, CacheConnectorDataType cacheDataType, String filterExpression, Vector numOfObjects) throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.getLocalFilteredCacheContent",
				"Enter Method connector name {0} regionName type{1} ", connectorKey, cacheDataType.toString());
		//get a cache connector form its name
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		FilterService filterService = new FilterService(filterExpression);
		//make sure the cache objects are returned as a sorted set
		SortedSet cacheEntryDecoratorsSet = new TreeSet();
		if (connector != null)
		{
			Set cacheEntries = connector.getCacheRegionEntries(cacheDataType);
			if (cacheEntries != null)
			{
				// numOfObjects is an output parameter. It receives the total region size before
				// any filtering or display limit is applied, and zero when the region is null.
				// Nothing is added when the connector is missing.
				numOfObjects.add(new Integer(cacheEntries.size()));
				//get the maximum objects to display in the entire region
				int maxNumberOfObjectsToDisplay = connector.getMaxNumberOfCacheEntriesToDisplay();
				logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.getLocalFilteredCacheContent",
						"Total number of cache entries recieved from cache is {0} maxNumberOfObjectsToDisplay {1} ",
						Integer.toString(cacheEntries.size()), Integer.toString(maxNumberOfObjectsToDisplay));
				Iterator cacheEntriesIter = cacheEntries.iterator();
				// The display limit caps the number of matching entries kept, not the number of
				// entries examined. Entries that do not match do not count toward the limit.
				while (cacheEntriesIter.hasNext() && cacheEntryDecoratorsSet.size() < maxNumberOfObjectsToDisplay)
				{
					CacheEntry cacheEntry = (CacheEntry) cacheEntriesIter.next();
					//create a decorator for the cache object type
					CacheEntryDecorator decorator = connector.createCacheEntryDecorator(cacheDataType, cacheEntry);
					// Entries without a valid decorator or without details are skipped silently.
					if (decorator != null && decorator.isEntryValid() && decorator.getEntryDetails() != null)
					{
						List entryDetails = decorator.getEntryDetails();
						String entryDetailsStr = entryDetails.toString();
						//if the string value of the entries details matches the filter then add the content in the filller 
						if (filterService.matches(entryDetailsStr))
						{
							cacheEntryDecoratorsSet.add(decorator);
						}
					}
				}

			}
			else 
			{
				numOfObjects.add(new Integer(0));
			}

		}
		else
		{
			logger.trace(TracingConsts.DEBUG,
					"CacheAdministratorController.getLocalFilteredCacheContent",
					"Failed to get connector {0} ", connectorKey);
		}
		Vector cacheEntryDecoratorsVec = new Vector(cacheEntryDecoratorsSet);

		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.getLocalFilteredCacheContent", "Exit Method");
		return cacheEntryDecoratorsVec;

	} 

	/**
	 * Gets an original cache objects representation and filters the objects
	 * based on a filter expression. The filter checkes the filter against the
	 * presentable toString() representations of the objects after that the
	 * objects have been decrpted
	 * 
	 * @param filterExpression
	 *            the filter expression
	 * @param cacheEntryDecoratorsVec
	 *            the original object vector in the cache
	 * 
	 * @return vector of filtered objects that their presentable toString()
	 *         contains the filter
	 */
	public static Vector filterCacheContent(String filterExpression, Vector cacheEntryDecoratorsVec)
	{
		Vector filteredCacheEntriesVec = new Vector();
		FilterService filterService = new FilterService(filterExpression);

		Iterator cacheEntryDecoratorsIter = cacheEntryDecoratorsVec.iterator();
		while (cacheEntryDecoratorsIter.hasNext())
		{
			CacheEntryDecorator entryDecorator = (CacheEntryDecorator) cacheEntryDecoratorsIter
					.next();
			List entryDetails = entryDecorator.getEntryDetails();
			// Entries with null details are dropped, never matched.
			if (entryDetails != null)
			{
				String entryDetailsStr = entryDetails.toString();
				if (filterService.matches(entryDetailsStr))
				{
					filteredCacheEntriesVec.add(entryDecorator);
				}
			}
		}

		return filteredCacheEntriesVec;
	}

	/**
	 * Synchronize the cache of every cachable connector whose cache is
	 * enabled.
	 * 
	 * @return operation status
	 * @throws NavigationCacheException
	 */
	public static OperationStatus synchronizeEntireCache() throws NavigationCacheException
	{
		List connectorsRefreshFailedList = new LinkedList();

		Set connectorNamesSet = getAllCachableConnectorNames();
		Iterator connectorNamesIter = connectorNamesSet.iterator();
		while (connectorNamesIter.hasNext())
		{
			String connectorName = (String) connectorNamesIter.next();
			// Only connectors whose cache is enabled are synchronized. Connectors that fail are
			// collected, and any failure makes this return a failure status.
			if (isConnectorCacheEnabled(connectorName))
			{
				OperationStatus specificStatus = CacheAdministratorController.synchronizeCache(connectorName);
				if (OperationStatus.FINISHED_WITH_FAILURE.equals(specificStatus))
				{
					connectorsRefreshFailedList.add(connectorName);
				}
			}
		}

		if (!connectorsRefreshFailedList.isEmpty())
		{
			return OperationStatus.FINISHED_WITH_FAILURE;
		}
		return OperationStatus.FINISHED_SUCCESSFULLY;
	}

	/**
	 * Synchronize the local cache region of the local cluster node and
	 * for remote cluster nodes as well
	 * 
	 * @param connectorKey
	 *            connector name
	 * 
	 * @return operation status
	 * @throws NavigationCacheException
	 */
	public static OperationStatus synchronizeCache(String connectorKey)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.synchronizeCache",
				"Enter Method connector name {0} ", connectorKey);
		OperationStatus status = OperationStatus.FINISHED_SUCCESSFULLY;
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			// check if the connector supports synchronization
			if (connector.isConnectorSynchronizeSupported())
			{
				// Synch the local cluster node
				status = synchronizeLocalCache(connectorKey);

				// send an event to the remote cluster node to activate
				// synchronization for
				// the cache
				connector.notifyConnectorEvent(ConnectorCacheClusterEvents.SYNCHRONIZE_CACHE);
			}

		}
		else
		{
			logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.synchronizeCache",
					"Failed to get connector {0} ", connectorKey);
			status = OperationStatus.FINISHED_WITH_FAILURE;
		}

		logger.trace(TracingConsts.PATH, "CacheAdministratorController.synchronizeCache",
				"Exit Method ");
		return status;
	}

	/**
	 * Synchronize the local cluster node cache region
	 * 
	 * @param connectorKey
	 *            connector name
	 * 
	 * @return operation status
	 * @throws NavigationCacheException
	 */
	public static OperationStatus synchronizeLocalCache(String connectorKey)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.synchronizeLocalCache", "Enter Method connector name {0} ",
				connectorKey);
		OperationStatus status = OperationStatus.FINISHED_WITH_FAILURE;

		// Get the cache connector from its name
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			// Synchronize the initial nodes cache region
			status = connector.synchronizeCacheRegion(CacheConnectorDataType.INITIAL_NODES);

			// Synchronize the nodes cache region
			OperationStatus nodesStatus = connector.synchronizeCacheRegion(CacheConnectorDataType.NODES);
			if (!OperationStatus.FINISHED_WITH_FAILURE.equals(status))
			{
				status = nodesStatus;
			}
		}
		else
		{
			logger.trace(TracingConsts.ERROR,
					"CacheAdministratorController.synchronizeLocalCache",
					"received null cache connector");
		}

		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.synchronizeLocalCache", "Exit Method");
		return status;
	}

	/**
	 * Synchronize the cache entries from the cache region on the given cluster
	 * node matching the selected keys
	 * 
	 * @param connectorKey
	 *            the connector name
	 * @param cacheDataType
	 *        object that reflects the cache region for the selected data type
	 *        .
	 * @param selectedKeys
	 *            selected keys for which to synchronize the cache
	 * @param clusterNodeId
	 *            id of the cluster node on which to synchronize
	 * 
	 * @return synchronize status for the the selected keys
	 * @throws NavigationCacheException
	 */
	public static OperationStatus synchronizeSelectedCacheEntries(String connectorKey,
			CacheConnectorDataType cacheDataType, Vector selectedKeys, String clusterNodeId)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.synchronizeSelectedCacheEntries",
				"Enter Method connector name {0} regionName type{1} clusterNodeId {2} ", connectorKey,
				cacheDataType.toString(), clusterNodeId);
		OperationStatus status = OperationStatus.FINISHED_SUCCESSFULLY;
		// synch the local selected resource Ids content if the cluster node ID
		// is
		// the current node
		String localNodeId = getLocalNodeId();
		// Same rule as in clearSelectedCacheEntries: only the suffixed local id selects the local
		// branch, and a null id throws NullPointerException.
		if (localNodeId.compareTo(clusterNodeId) == 0)
		{
			logger.trace(TracingConsts.DEBUG,
					"CacheAdministratorController.synchronizeSelectedCacheEntries",
					"About to synch selected cache content on local node");
			status = synchronizeLocalSelectedCacheEntries(connectorKey, cacheDataType,
					selectedKeys);
		}
		else
		{
			logger.trace(TracingConsts.DEBUG,
					"CacheAdministratorController.synchronizeSelectedCacheEntries",
					"About to synch selected cache content on remote node {0} ", clusterNodeId);
			ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
			if (connector != null)
			{
				// send an event to the remote cluster node to activate
				// synchronize for the
				// selected resource Ids content by ID
				Map eventDataMap = new HashMap();
				eventDataMap.put("selectedKeys",
						SynchronizeRemoteSelectedEntriesEventResponse.convertSelectedKeys(selectedKeys));
				eventDataMap.put("CacheConnectorDataType", cacheDataType.toString());
				SynchronizeRemoteSelectedEntriesEventResponse response = (SynchronizeRemoteSelectedEntriesEventResponse) connector
						.notifyConnectorEventAndWait(clusterNodeId,
								ConnectorCacheClusterEvents.SYNCHRONIZE_SELECTED_ENTRIES,
								eventDataMap);
				// A null or invalid reply from the remote node is reported as a failure.
				if (response != null && response.isResponseContentValid())
				{
					logger
							.trace(
									TracingConsts.DEBUG,
									"CacheAdministratorController.synchronizeSelectedCacheEntries",
									"Received valid SynchronizeRemoteSelectedEntriesEventResponse {0} from remote cluster id {1}",
									response.toString(), clusterNodeId);
					status = response.getStatusOfRemoteSyncOperation();
				}
				else
				{
					logger
							.trace(
									TracingConsts.ERROR,
									"CacheAdministratorController.synchronizeSelectedCacheEntries",
									"ERROR: received invalid response for SynchronizeRemoteSelectedEntriesEventResponse, failed to activate remote sync cache content");
					status = OperationStatus.FINISHED_WITH_FAILURE;
				}

			}
			else
			{
				logger.trace(TracingConsts.DEBUG,
						"CacheAdministratorController.synchronizeSelectedCacheEntries",
						"Failed to get connector {0} ", connectorKey);
				status = OperationStatus.FINISHED_WITH_FAILURE;
			}

		}

		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.synchronizeSelectedCacheEntries",
				"Exit Method status {0} ", status.toString());
		return status;
	}

	/**
	 * Synchronizes the cache entries from the cache region on the local cluster
	 * node matching the selected keys
	 * 
	 * @param connectorKey
	 *            the connector name
	 * @param cacheDataType
	 *        object that reflects the cache region for the selected data type
	 *        .
	 * @param selectedKeys
	 *            selected keys for which to synchronize the cache
	 * 
	 * @return synchronize status for the the selected keys
	 * @throws NavigationCacheException
	 */
	public static ClearOperationStatus synchronizeLocalSelectedCacheEntries(String connectorKey,
			CacheConnectorDataType cacheDataType, Vector selectedKeys)
			throws NavigationCacheException
	{
		ClearOperationStatus status;
		// Get the cache connector from its name
		ICacheConnectorManagement connector = getCacheConnectorByName(connectorKey);
		if (connector != null)
		{
			int numberOfFailures = 0;
			Iterator selectedKeysIter = selectedKeys.iterator();
			while (selectedKeysIter.hasNext())
			{
				String entryKey = (String) selectedKeysIter.next();
				OperationStatus entryStatus = connector.synchronizeCacheEntry(cacheDataType,
						entryKey);
				if (entryStatus.equals(OperationStatus.FINISHED_WITH_FAILURE))
				{
					numberOfFailures++;
				}
			}

			if (numberOfFailures == 0)
			{
				status = ClearOperationStatus.FINISHED_SUCCESSFULLY;
			}
			else if (numberOfFailures == selectedKeys.size())
			{
				status = ClearOperationStatus.FINISHED_WITH_FAILURE;
			}
			else
			{
				status = ClearOperationStatus.PARTIALLY_CLEAR;
			}

		}
		else
		{
			logger.trace(TracingConsts.DEBUG,
					"CacheAdministratorController.synchronizeLocalSelectedCacheEntries",
					"Failed to get connector {0} ", connectorKey);
			status = ClearOperationStatus.FINISHED_WITH_FAILURE;
		}
		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.synchronizeLocalSelectedCacheEntries", "Exit Method");
		return status;
	}

	/**
	 * Get the relevant cluster nodes Ids
	 * 
	 * @return a Vector of string identifiers of the cluster nodes
	 */
	public static Vector getClustersIDs()
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.getClustersIDs",
				"Enter Method");
		Vector clusterIDs = new Vector();

		// get the cluster ID service
		IClusterInformation clusterInformation = (IClusterInformation) PortalRuntime
				.getRuntimeResources().getService(
						"com.sap.portal.runtime.system.clusterinformation.clusterinformation");
		// If the cluster service is missing, the result is an empty Vector rather than null.
		if (clusterInformation != null)
		{

			// get the local cluster node ID
			String localNodeIdStr = getLocalNodeId();
			// The local node is always first and carries the " (Local)" suffix, which the
			// local-or-remote checks in this class compare against.
			clusterIDs.add(localNodeIdStr);

			// get all the cluster nodes Ids from the cluster service
			int localNodeId = clusterInformation.getNodeId();
			int[] clusterNodeIdsArr = clusterInformation.getIDClusterElements();
			for (int i = 0; i < clusterNodeIdsArr.length; i++)
			{
				int nodeId = clusterNodeIdsArr[i];
				// skip the local node and dispatcher nodes
				boolean isDispatcher = clusterInformation.isDispatcher(nodeId);
				// Every other node is added as a bare number. The local node is skipped here
				// because it was already added with its suffix, and dispatcher nodes are skipped
				// as well.
				if (nodeId != localNodeId && !isDispatcher)
				{
					clusterIDs.add(Integer.toString(nodeId));

				}
			}

		}
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.getClustersIDs",
				"Exit Method");
		return clusterIDs;

	}

	/**
	 * get the real time cluster Id. for local nodes, the logical
	 * representation, 'local' word and the '(' ')' characters are removed.
	 * 
	 * @param clusterNodeId
	 *            logical cluster node ID
	 * @return real time form of the specified cluster node ID
	 */
	private static String getRealClusterNodeId(String clusterNodeId)
	{
		String realClusterNodeId = clusterNodeId;
		if (clusterNodeId != null)
		{
			int suffixIndex = clusterNodeId.indexOf(LOCAL_NODE_SUFFIX);
			// The suffix is stripped only when present, so a bare numeric id passes through
			// unchanged. Example: "12 (Local)" becomes "12".
			if (suffixIndex != -1)
			{
				realClusterNodeId = clusterNodeId.substring(0, suffixIndex);
			}
		}
		return realClusterNodeId;
	}

	/**
	 * Get the local node identifier.
	 * 
	 * @return the local node id followed by the local node suffix
	 */
	public static String getLocalNodeId()
	{
		// get the cluster ID service
		IClusterInformation clusterInformation = (IClusterInformation) PortalRuntime
				.getRuntimeResources().getService(
						"com.sap.portal.runtime.system.clusterinformation.clusterinformation");

		// get the local node ID
		return clusterInformation.getNodeId() + LOCAL_NODE_SUFFIX;
	}

	/**
	 * Called when the local node receives a connector cache cluster event.
	 * A controller method is executed according to the cache event.
	 * 
	 * @param connectorKey
	 *            required
	 * @param eventType
	 *            required
	 * @param data
	 *            optional
	 */
	public static void handleConnectorCacheEvent(String connectorKey, String eventType, Map data)
	{
		// An event name that parseType does not recognize yields null and is only logged.
		ConnectorCacheClusterEvents cacheEvent = ConnectorCacheClusterEvents.parseType(eventType);
		try
		{
			// If a valid event found
			if (cacheEvent != null)
			{
				// If ENABLE_CACHE event received then enable the local cache
				if (ConnectorCacheClusterEvents.ENABLE_CACHE.equals(cacheEvent))
				{
					enableLocalCache(connectorKey);
				}
				// If DISABLE_CACHE event received then disable the local cache
				else if (ConnectorCacheClusterEvents.DISABLE_CACHE.equals(cacheEvent))
				{
					disablelocalCache(connectorKey);
				}
				// If CLEAR_CACHE event received then clear the local cache
				else if (ConnectorCacheClusterEvents.CLEAR_CACHE.equals(cacheEvent))
				{
					clearLocalCache(connectorKey);
				}
				// If CLEAR_SELECTED_ENTRIES event received then clear the local selected keys
				else if (ConnectorCacheClusterEvents.CLEAR_SELECTED_ENTRIES.equals(cacheEvent))
				{
					// If data is null for these event types, this throws NullPointerException,
					// which the NavigationCacheException handler does not catch.
					String selectedKeysStr = (String) data.get("selectedKeys");
					String cacheConnectorDataTypeStr = (String) data.get("CacheConnectorDataType");
					if (cacheConnectorDataTypeStr != null && selectedKeysStr != null)
					{
						// convert the selected keys
						Vector selectedKeys = ClearRemoteSelectedEntriesEventResponse
								.convertSelectedKeys(selectedKeysStr);
						CacheConnectorDataType cacheConnectorDataTypeObj = CacheConnectorDataType
								.parseType(cacheConnectorDataTypeStr);
						clearLocalSelectedCacheEntries(connectorKey, cacheConnectorDataTypeObj,
								selectedKeys);
					}
					else
					{
						logger
								.trace(
										TracingConsts.ERROR,
										"CacheAdministratorController.handleConnectorCacheEvent",
										"Failed to get parameters for clear selected entries,event is ignored on this cluster node.");
					}
				}
				// Synchronize the local nodes cache
				else if (ConnectorCacheClusterEvents.SYNCHRONIZE_CACHE.equals(cacheEvent))
				{
					synchronizeLocalCache(connectorKey);
				}
				// If SYNCHRONIZE_SELECTED_ENTRIES event received then
				// synchronize the local selected keys
				else if (ConnectorCacheClusterEvents.SYNCHRONIZE_SELECTED_ENTRIES.equals(cacheEvent))
				{
					String selectedKeysStr = (String) data.get("selectedKeys");
					String cacheConnectorDataTypeStr = (String) data.get("CacheConnectorDataType");
					if (cacheConnectorDataTypeStr != null && selectedKeysStr != null)
					{
						// convert the selected keys
						Vector selectedKeys = SynchronizeRemoteSelectedEntriesEventResponse
								.convertSelectedKeys(selectedKeysStr);
						CacheConnectorDataType cacheConnectorDataTypeObj = CacheConnectorDataType
								.parseType(cacheConnectorDataTypeStr);
						synchronizeLocalSelectedCacheEntries(connectorKey, cacheConnectorDataTypeObj,
								selectedKeys);
					}
					else
					{
						logger
								.trace(
										TracingConsts.ERROR,
										"CacheAdministratorController.handleConnectorCacheEvent",
										"Failed to get parameters for synchronize selected entries,event is ignored on this cluster node.");
					}
				}
				// If SAVE_CACHE_CONFIGURATION event is received then
				// save the local cache configuration
				else if (ConnectorCacheClusterEvents.SAVE_CACHE_CONFIGURATION.equals(cacheEvent))
				{
					String cacheConfigContextStr = (String) data.get("CacheConfigContext");
					String cacheConnectorDataTypeStr = (String) data.get("CacheConnectorDataType");
					if (cacheConfigContextStr != null && cacheConnectorDataTypeStr != null)
					{
						// convert the configuration context and data type
						CacheConfigContext cacheConfigContextObj = CacheConfigContext
								.toObject(cacheConfigContextStr);
						CacheConnectorDataType cacheConnectorDataTypeObj = CacheConnectorDataType
								.parseType(cacheConnectorDataTypeStr);
						saveLocalCacheConfig(connectorKey, cacheConnectorDataTypeObj,
								cacheConfigContextObj);
					}
					else
					{
						logger
								.trace(
										TracingConsts.ERROR,
										"CacheAdministratorController.handleConnectorCacheEvent",
										"Failed to get parameters from save configuration event data,event is ignored on this cluster node.");
					}
				}
				// If APPLY_CACHE_ACTION event is received then apply the cache
				// action
				else if (ConnectorCacheClusterEvents.APPLY_CACHE_ACTION.equals(cacheEvent))
				{
					String cacheID = (String) data.get("cacheID");
					String cacheActionStr = (String) data.get("cacheAction");
					String keysStr = (String) data.get("keys");
					String recursiveStr = (String) data.get("recursive");

					boolean recursive = false;
					if (recursiveStr != null)
					{
						// new Boolean(String) is true only for "true", ignoring case. Any other
						// text gives false.
						recursive = new Boolean(recursiveStr).booleanValue();
					}
					else
					{
						// the recursive option stays false
						logger
								.trace(
										TracingConsts.DEBUG,
										"CacheAdministratorController.handleConnectorCacheEvent",
										"Failed to get recursive parameter for event APPLY_CACHE_ACTION ");
					}

					if (keysStr != null && cacheID != null && cacheActionStr != null)
					{
						CacheAction cacheAction = CacheAction.parseAction(cacheActionStr);
						String[] keys = parseCacheKeys(keysStr);
						if (logger.beTraced(TracingConsts.DEBUG))
						{
							logger.trace(TracingConsts.DEBUG,
 
												"CacheAdministratorController.handleConnectorCacheEvent",
												"in applyCacheAction number of keys {0}",
												keys == null ? "null keys" : "" + keys.length);
						}

						INavigationCacheManager cacheManagerService = (INavigationCacheManager) PortalRuntime
								.getRuntimeResources()
								.getService("com.sap.portal.navigation.service.navigationCacheManager");
						// A missing cache manager service makes the action a silent no-op.
						if (cacheManagerService != null)
						{
							// The final false argument is passed as given on every call from this
							// handler.
							cacheManagerService
									.applyCacheAction(cacheID, cacheAction, keys, recursive, false);
						}
					}
					else
					{
						logger
								.trace(
										TracingConsts.ERROR,
										"CacheAdministratorController.handleConnectorCacheEvent",
										"Failed to get parameters from APPLY_CACHE_ACTION event data,event is ignored on this cluster node.");
					}

				}
			}
			else
			{
				logger
						.trace(TracingConsts.ERROR,
								"CacheAdministratorController.handleConnectorCacheEvent",
								"Unsupported connector cache event recieved from one of the cluster nodes ");
			}

		}
		catch (NavigationCacheException e)
		{
			logger.traceThrowableT(
					TracingConsts.ERROR,
					"CacheAdministratorController.handleConnectorCacheEvent",
					e,
					"Failed to handle connector cache event |" + eventType + "| on connector |"
							+ connectorKey + "||");
		}

	}
	
	/**
	 * Parses the string representation of cache keys, and returns them as an array.
	 * @param keys the string representation of the keys with semicolon (';') as delimitters.
	 * 
	 * @return an array of string of cache keys.
	 */
	private static String[] parseCacheKeys(String keys)
	{
		// Empty tokens are skipped, so "a;;b" gives two keys. An empty string gives an empty
		// array, never null.
		StringTokenizer tokenaizer = new StringTokenizer(keys,";");
		ArrayList keysList = new ArrayList();
		int counter = 0;
		while (tokenaizer.hasMoreTokens()) 
		{
			String key = tokenaizer.nextToken();
			keysList.add(key);
			counter++;
		}
		
		String[] keysArr = new String[counter];
		keysArr = (String[]) keysList.toArray(keysArr);
		return keysArr;
	}

	/**
	 * Get the connector that corresponds to the interface
	 * ICacheConnectorManagement according to the connector name.
	 * 
	 * @param connectorName
	 *            the connector name
	 * @return the interface of ICacheConnectorManagement found by the connector
	 *         name or null if not found
	 * @throws NavigationCacheException
	 */
	public static ICacheConnectorManagement getCacheConnectorByName(String connectorName)
			throws NavigationCacheException
	{
		ICacheConnectorManagement cacheConnector = null;
		// Get the connector from its name
		INavigationConnector connector = navigationServiceRegistrationInstance().getConnector(
				connectorName);

		try
		{
			// A connector that does not implement ICacheConnectorManagement fails this cast with
			// ClassCastException, which is rethrown as NavigationCacheException. A null connector
			// passes the cast and is returned as null, so callers must check for null as well as
			// catch the exception.
			cacheConnector = (ICacheConnectorManagement) connector;
			return cacheConnector;
		}
		catch (Exception e)
		{
			logger.traceThrowableT(TracingConsts.ERROR, "CacheAdministratorController.getCacheConnectorByName",
					e, "Failed to get connector  |" + connectorName + "|");
			throw new NavigationCacheException("Failed to get connector " + connectorName);
		}

	}

	public static ICacheStatistics getCacheStatistics(String connectorKey,
			CacheConnectorDataType cacheDataType) throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH, "CacheAdministratorController.getCacheStatistics",
				"Enter Method connector name {0} regionName type{1} ", connectorKey,
				cacheDataType.toString());

		// There is no null check, so an unknown connector name throws NullPointerException here.
		ICacheStatistics cacheRegionStats = getCacheConnectorByName(connectorKey).getCacheStatistics(
				cacheDataType);

		return cacheRegionStats;
	}

	public static boolean isConnectorSynchronizeSupported(String connectorKey)
			throws NavigationCacheException
	{
		logger.trace(TracingConsts.PATH,
				"CacheAdministratorController.isConnectorSynchronizeSupported",
				"Enter Method connector name {0} ", connectorKey);

		// There is no null check, so an unknown connector name throws NullPointerException here.
		return getCacheConnectorByName(connectorKey).isConnectorSynchronizeSupported();
	}

	private static INavigationService navigationServiceInstance()
	{
		// The service is looked up again on every call. The static field only holds the most
		// recent lookup and never serves as a cached value.
		navigationService = (INavigationService) PortalRuntime.getRuntimeResources().getService(
				"com.sap.portal.navigation.service.navigation");
		return navigationService;
	}

	private static INavigationConnectorRegistration navigationServiceRegistrationInstance()
	{
		// The service is looked up again on every call. The static field only holds the most
		// recent lookup and never serves as a cached value.
		navigationRegistrationService = (INavigationConnectorRegistration) PortalRuntime
				.getRuntimeResources().getService("com.sap.portal.navigation.service.navigation");
		return navigationRegistrationService;
	}

	/**
	 * Enables or disables the cache of the given connector.
	 * 
	 * @return true if the operation did not fail
	 */
	public static boolean setCacheConnectorEnable(String connectorName, boolean enable)
	{
		logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.setCacheEnable",
				" enter method");
		OperationStatus status = null;

		// A null name returns false without calling the enable or disable logic.
		if (connectorName == null)
		{
			logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.setCacheEnable",
					" connectors list is null, returning null");
			return false;
		}
		try
		{
			if (enable)
			{
				status = enableCache(connectorName);
			}
			else
			{
				status = disableCache(connectorName);
			}
			// Any status other than FINISHED_WITH_FAILURE counts as success, including
			// MISMATCH_CONFIGURATION from enabling.
			if (status.equals(OperationStatus.FINISHED_WITH_FAILURE))
			{
				logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.setCacheEnable",
						" failed connector=" + connectorName);
				return false;
			}

		}
		catch (NavigationCacheException e)
		{
			logger
					.traceThrowableT(
							TracingConsts.DEBUG,
							"CacheAdministratorController.setCacheEnable: Cannot enable/disable cache for connector: "
									+ connectorName + " , returning null",
							e);
			return false;
		}
		logger.trace(TracingConsts.DEBUG, "CacheAdministratorController.setCacheEnable",
				" exit method");
		return true;
	}

}
