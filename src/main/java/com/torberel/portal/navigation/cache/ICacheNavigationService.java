/*
 * Declares the caching navigation service, its property keys for enabling, sizing and timing out
 * the cache, and the key used to look it up at runtime.
 */
package com.torberel.portal.navigation.cache;

import com.torberel.portal.navigation.INavigationNode;
import com.torberel.portal.navigation.INavigationService;
import com.torberel.portal.navigation.NavigationNodes;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public interface ICacheNavigationService extends INavigationService {

	public final static String CACHE_PROPERTY_LIFE_TIME = "portal.navigation.cache.lifetime";
	public final static String CACHE_PROPERTY_SIZE = "portal.navigation.cache.maxsize";
	public final static String NAVIGATION_CACHE = "NavigationCache";
	public final static String CACHE_PROPERTY_ENABLE = "portal.navigation.cache.enable";
	/**
	 * CacheNotifier fetches the service from the portal runtime under this key.
	 */
	public static final String KEY = "com.sap.portal.navigation.service.navigation_cache";

	public NavigationNodes getNodes(Hashtable context, List nodeIds, boolean reload);

	public INavigationNode putCacheNode(Hashtable context, INavigationNode node);

	public NavigationNodes putCacheNodes(Hashtable context, NavigationNodes nodes);

	public INavigationNode getPhysicalNode(Hashtable context, String nodeId);

	public Properties getConfigurationProperties();

	/**
	 * CacheNotifier calls this when a configure event arrives from another node, passing only the
	 * enable, size and lifetime properties.
	 */
	public void setConfigurationProperties(Properties properties);
	
}
