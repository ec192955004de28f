package com.torberel.portal.softcache;

import java.util.Iterator;

/**
 * The soft caches of one application, each found by its cache id.
 */
public interface ISoftCaches {

    /**
     * With create false, a missing or collected cache gives null. With true, a new cache is made
     * and registered under the id.
     */
    public ISoftCache getCache(Object cacheId, boolean create);
    public Iterator getAll();
    public Iterator getCacheIds(String pattern);
    public void setKeyFactory(IKeyFactory keyFactory);
    public void setEditableInBrowser(boolean editableInBrowser);
}
