package com.torberel.portal.softcache;

/**
 * Turns the cache id and object key of a received notification back into the keys used in the
 * caches.
 */
public interface IKeyFactory {

    /**
     * Notifications carry ids as strings, so non-String keys have to be rebuilt here before a
     * lookup.
     */
    public Object getCacheId(String cacheId);
    public Object getObjectId(String objectId);
}
