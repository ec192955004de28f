package com.torberel.portal.navigation.cache.util;

/**
 * ICacheObjectConfiguration defines the configuration of a object stored on a cache region.
 * The ICacheObjectConfiguration may be used as parameter of the cache service put() method in order 
 * to customize the cache object properties that applied by default for all the objects in the cache.
 * 
 */
public interface ICacheObjectConfiguration {

    /**
     * Gets lifetime that determines the interval in milliseconds measured from the
     * instant the data objects enter the cache.
     * 
     * @return Object lifetime.
     */
    public long getLifeTime();
    
    /**
     * Sets lifetime that determines the interval in milliseconds measured from the
     * instant the data objects enter the cache.
     * 
     * @param   lifeTime   time reference to set.
     */
    public void setLifeTime(long lifeTime);

    /**
     * Gets lock information.
     * 
     * @return true if the cached object is locked, false otherwise.
     */
    public boolean isLockCacheObject();

    /**
     * Sets lock information.
     *
     * @param  lockCacheObject   lock information.
     */
    public void setLockCacheObject( boolean lockCacheObject );

    /**
     * Gets cacheable information.
     * 
     * @return true if the object is cacheable, false otherwise. 
     */
    public boolean isObjectCacheable();

    /**
     * Sets cacheable information.
     *
     * @param  isObjectCacheable   cacheable information.
     */
    public void setIsObjectCacheable( boolean isObjectCacheable );

}
