package com.torberel.portal.navigation.cache.util;

import java.util.Set;

/**
 * Cache service.
 * 
 */
public interface ICacheService {

    /**
     * Defines a set of objects internal cache parameters to be applied and control the
     * behavior of objects stored on a cache region.
     *
     * @param cacheConfiguration ICacheConfiguration which contains cache region configuration
     *        (Cache Enabled flag/cache lifetime/cache maximum size).
     * 
     * @throws NavigationCacheException if the definition fails.
     */
    public void defineCacheRegion( ICacheConfiguration cacheConfiguration ) throws NavigationCacheException;
    
    /**
     * Clears all cached objects in the specified cache region.
     *
     * @param regionName Name of the Cache Region to clear.
     * 
     * @throws NavigationCacheException if the clear fails.
     */
    public void clearCacheRegion( String regionName ) throws NavigationCacheException;
    
    /**
     * Destroys the internal cache object configuration associated to specified cache region.
     *
     * @param regionName Name of the Cache Region to destroy.
     * 
     * @throws NavigationCacheException if the destruction fails.
     */
    public void destroyCacheRegion( String regionName ) throws NavigationCacheException; 
    
    /**
     * Returns whether the specified cache region is defined or not.
     *
     * @param regionName Name of the Cache Region to verify.
     * 
     * @return true, if the cache region is defined; false, otherwise.
     */
    public boolean isCacheRegionDefined( String regionName );
   
    /**
     * Get the data object cached on the region with the specified name.
     * <p>
     *   The get() returns null if the data object does not exist,
     *   has expired, or gets/uses are denied for any reason,
     *   otherwise, the cached data object is returned.
     * </p>      
     * @param regionName The cache region for which the caller requests access.
     * 
     * @param key Identifier by which the caller refers to the target data object.
     * 
     * @return the cached data object if appropriate, or null otherwise.
     * 
     * @throws NavigationCacheException if the extraction fails.
     */
    public Object get( String regionName, String key ) throws NavigationCacheException;

    /**
     * Put the data object into the region using the specified name for later retrieval.
     * <p>
     *   If the data object is neither locked nor cacheable then the put() is immediately
     *   accepted.
     * </p>
     * @param regionName The cache region.
     * 
     * @param key Region-unique key by which the caller refers to the target data object
     * 
     * @param data Data object to be cached.
     * 
     * @throws NavigationCacheException if an error occurred during putting into cache region.
     */
    public void put( String regionName, String key, Object data ) throws NavigationCacheException;
    
    /**
     * Put the data object into the region using the specified name for later retrieval and
     * use the given object custom configuration as cached object properties.
     * <p>
     *   If the data object is not locked and is not cacheable, then the put() is immediately
     *   accepted.
     * </p>
     * <p>
     *   The ICacheObjectConfiguration, if defined, <u>may</u> be used to override the default
     *   object properties defined by the Cache Region Configuration.
     * </p>
     * 
     * @param regionName The cache region.
     * 
     * @param key Region-unique key by which the caller refers to the target data object
     * 
     * @param data Data object to be cached.
     * 
     * @param objectConfiguration Optional ICacheObjectConfiguration used if the default properties of
     *        the cached object is intended to be overridden for this particular cached object.
     * 
     * @throws NavigationCacheException if an error occurred during putting into cache region.
     */
    public void put( String regionName, String key, Object data, ICacheObjectConfiguration objectConfiguration ) throws NavigationCacheException;
    
    /**
     * Removes the data object associated with the specified key from the cache.
     * <p>
     * If the data object is locked then the remove() is immediately rejected.
     * </p>
     * @param regionName The cache region.
     * 
     * @param key Region-unique key by which the caller refers to the target data object
     * 
     * @throws NavigationCacheException if an error occurred during removing from cache region.
     */
    public void remove( String regionName, String key ) throws NavigationCacheException;
    
    /**
     * Get the set of entries currently kept by the specified cache region.
     *
     * @param regionName The cache region.
     * 
     * @return A set view of the mappings stored on the specified cache region.
     * 
     * @throws NavigationCacheException if the extraction fails.
     */
    public Set getCacheRegionEntries( String regionName ) throws NavigationCacheException;
    
    /**
     * Gets the statistics for a given cacheRegionName
     * @param cacheRegionName
     * @return CacheStatistics
     */
    public ICacheStatistics getStatistics(String cacheRegionName);
}
