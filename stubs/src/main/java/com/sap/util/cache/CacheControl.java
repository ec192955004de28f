/*
 * Stand-in for the application server's cache framework (com.sap.util.cache), which no registry
 * serves: invalidates entries of a region by key.
 */
package com.sap.util.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CacheControl {

    private final List<CacheGroup> groups;

    CacheControl(Collection<CacheGroup> groups) {
        this.groups = new ArrayList<CacheGroup>(groups);
    }

    public void invalidateBundle(Set keys) {
        for (CacheGroup group : groups) {
            for (Object key : keys) {
                group.remove(key);
            }
        }
    }
}
