package com.torberel.portal.softcache;

/**
 * A cached object that is told when it is removed from its cache or notified through it.
 */
public interface ISoftCacheObject {

    /**
     * Receives the message that the cache's removeInstances, removeAndNotify or notify was called
     * with.
     */
    public void notify(String message);
}
