package com.torberel.portal.softcache;

/**
 * Hands out the soft caches of each application and administers all of them.
 */
public interface ISoftCachesAdministration {

    public ISoftCaches getNewSoftCachesInstance(String applicationName);
    /**
     * Same as the one-argument form, but adds a cache manager for the returned caches, which may
     * be null.
     */
    public ISoftCaches getNewSoftCachesInstance(String applicationName, ICacheManager cacheManager);
    public void releaseAllItems();
    public void triggerNotifyNow();
}
