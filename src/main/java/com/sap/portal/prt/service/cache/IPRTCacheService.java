/*
 * Declares the cache service published under KEY. It adds entries, looks them up by component
 * name, caching level, key and theme, replaces them, and invalidates them in several scopes:
 * local, general and database.
 */
package com.sap.portal.prt.service.cache;

import com.torberel.portal.prt.component.CachingLevel;
import com.torberel.portal.prt.service.IService;

public interface IPRTCacheService extends IService
{
	public final static String KEY = "com.sap.portal.prt.cache.prtcache";

	/**
	 * This is the only method here that declares the checked CacheContentExistsException, so
	 * callers must catch or rethrow it; replaceCacheContent declares none.
	 */
	public void addCacheContent(ICacheContent cacheContent) throws CacheContentExistsException;

	public ICacheContent getCacheContent(String componentName, CachingLevel cachingLevel, String key,String theme);
	
	public void replaceCacheContent(ICacheContent cacheContent);
	
	public void initiate(String path);

	public void invalidateCacheContent(ICacheContent cacheContent);

	/**
	 * These overloads narrow the local scope step by step: component name alone, then caching
	 * level, then theme. Another overload takes a single entry.
	 */
	public void invalidateLocally(String componentName);

	public void invalidateLocally(String componentName, CachingLevel cachingLevel);

	public void invalidateLocally(String componentName, CachingLevel cachingLevel,String theme);	
	
	public void invalidateLocally(ICacheContent cacheContent);	

	public void invalidate(ICacheContent cacheContent);

	public void invalidateDB(ICacheContent cacheContent);
 

	public void invalidateDB();
	
}
