/*
 * Stand-in for the application server's cache framework (com.sap.util.cache), which no registry
 * serves: a cache region with its groups; all groups share the region's entries and count limit.
 */
package com.sap.util.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheRegion {

    private final CacheRegionFactory factory;
    private final String name;
    private final int maxCount;
    private final Map<String, CacheGroup> groups = new HashMap<String, CacheGroup>();

    CacheRegion(CacheRegionFactory factory, String name, int maxCount) {
        this.factory = factory;
        this.name = name;
        this.maxCount = maxCount;
    }

    public synchronized CacheGroup getCacheGroup(String groupName) {
        CacheGroup group = groups.get(groupName);
        if (group == null) {
            group = new CacheGroup(maxCount);
            groups.put(groupName, group);
        }
        return group;
    }

    public synchronized CacheControl getCacheControl() {
        return new CacheControl(groups.values());
    }

    /** Ends the region: its entries are dropped and its name can be defined again. */
    public synchronized void close() {
        groups.clear();
        factory.remove(name);
    }
}
