package com.torberel.portal.softcache;

import java.lang.ref.SoftReference;
import java.util.Iterator;

/**
 * One cache instance of an application's soft caches: objects kept by key through soft or weak
 * references.
 */
public interface ISoftCache {

    /** Names of the notification action types 0 (remove), 1 (notify) and 2 (remove and notify). */
    public static final String[] actionTypeDescr = {"remove", "notify", "removeAndNotify"};

    public Object get(Object key);
    public Object put(Object key, Object obj);
    public Object remove(Object key);
    public Object removeAndNotify(String message, Object objectKey);
    public void notify(String message, Object objectKey);
    /**
     * actionType indexes actionTypeDescr, so only 0, 1 and 2 have a name.
     */
    public void createNotification(int actionType, Object objectKey, String applicationMessage);
    public Iterator getObjectIds();
    public SoftReference getSoftReference(Object key);
    public long getNumberOfCacheHits();
}
