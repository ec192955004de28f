/*
 * Cache manager that keeps every cached object strongly referenced: each reference it creates is
 * pinned at once, and weighting and traversal do nothing, so this manager does not rank or release
 * entries. It attaches no CacheWeight, so getWeight on its references returns null. The old
 * reference passed on replacement is ignored.
 */
package com.torberel.portal.pcd.gl.xfs.cmgr;

import com.torberel.portal.softcache.ICacheManager;
import com.torberel.portal.softcache.RemovableSoftReference;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class HardCacheManager extends AbstractCacheManager implements ICacheManager {

    public RemovableSoftReference getSoftReference(
        Object obj,
        ReferenceQueue aReferenceQueue,
        Object aCacheId,
        Object aObjectId,
        SoftReference oldSoftReference) {
        
        ManageableSoftReference sr = new ManageableSoftReference(obj, aReferenceQueue, aCacheId, aObjectId);
        sr.keepStrongReference();
        
        return sr;
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.softcache.ICacheManager#attachWeight(com.torberel.portal.softcache.RemovableSoftReference)
     */
    public void attachWeight(RemovableSoftReference cacheItem) {
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.softcache.ICacheManager#updateWeight(com.torberel.portal.softcache.RemovableSoftReference)
     */
    public void updateWeight(RemovableSoftReference cacheItem) {
    }

    /* (non-Javadoc)
     * @see com.torberel.portal.softcache.ICacheManager#traverse()
     */
    public void traverse() {
    }

}
