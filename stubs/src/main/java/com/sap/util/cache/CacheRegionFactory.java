/*
 * Stand-in for the application server's cache framework (com.sap.util.cache), which no registry
 * serves: the cache regions of the process by name. Storage and eviction are always an in-memory
 * map evicted least recently used; the region's count limit is its "_COUNT_CRITICAL_LIMIT_THRESHOLD"
 * property.
 */
package com.sap.util.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CacheRegionFactory {

    private static final CacheRegionFactory INSTANCE = new CacheRegionFactory();

    private final Map<String, CacheRegion> regions = new HashMap<String, CacheRegion>();

    public static CacheRegionFactory getInstance() {
        return INSTANCE;
    }

    public synchronized void defineRegion(String name, String storage, String eviction, Properties properties) {
        if (regions.containsKey(name)) {
            throw new IllegalStateException("Cache region " + name + " is already defined");
        }
        String limit = properties.getProperty("_COUNT_CRITICAL_LIMIT_THRESHOLD");
        regions.put(name, new CacheRegion(this, name, limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit)));
    }

    /** The region of the name, or null if none is defined. */
    public synchronized CacheRegion getCacheRegion(String name) {
        return regions.get(name);
    }

    synchronized void remove(String name) {
        regions.remove(name);
    }
}
