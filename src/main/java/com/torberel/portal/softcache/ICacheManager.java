package com.torberel.portal.softcache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Decides how the entries of a soft caches instance are referenced and weighted; the cache
 * optimizer calls traverse periodically.
 */
public interface ICacheManager {

    public void setCache(ISoftCaches cache);
    public RemovableSoftReference getSoftReference(Object obj, ReferenceQueue aReferenceQueue, Object aCacheId, Object aObjectId, SoftReference oldSoftReference);
    public void attachWeight(RemovableSoftReference cacheItem);
    public void updateWeight(RemovableSoftReference cacheItem);
    public void traverse();
}
