package com.torberel.portal.navigation.cache.util;

import com.torberel.portal.prt.service.IService;

/**
 * CacheCleanerService interface.
 * This service deletes the cache after specific time interval
 *
 */
public interface ICacheCleanerService extends IService {
    
    /**
     * Service Key.
     */
    public static final String KEY = "com.sap.portal.navigation.service.CacheCleanerService";
    
    /**
     * Deletes the cache after timeout.
     * 
     */
    public void clearCacheTimeout();
    
}
