package com.torberel.portal.softcache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Soft reference to a cache entry that knows its cache and object id, so that the cleanup can
 * remove the entry once the referent is collected.
 */
public class RemovableSoftReference extends SoftReference {

    private Object cacheId;
    private Object objectId;

    /**
     * The ids are kept beside the referent because get() returns null after collection, which
     * leaves them as the only way back to the map slot. SoftCaches passes a null object id for
     * references to whole caches.
     */
    public RemovableSoftReference(Object aReferent, ReferenceQueue aReferenceQueue, Object aCacheId, Object aObjectId) {
        super(aReferent, aReferenceQueue);
        this.cacheId = aCacheId;
        this.objectId = aObjectId;
    }

    public Object getCacheId() {
        return cacheId;
    }

    public Object getObjectId() {
        return objectId;
    }
}
