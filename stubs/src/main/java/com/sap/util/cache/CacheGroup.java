/*
 * Stand-in for the application server's cache framework (com.sap.util.cache), which no registry
 * serves: a group of cached entries. An entry put with the attribute "_ttl" (ms) expires after
 * that time; beyond the count limit the least recently used entry is evicted.
 */
package com.sap.util.cache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CacheGroup {

    private static class Item {
        final Object value;
        final long expires;

        Item(Object value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    private final Map<Object, Item> entries;

    CacheGroup(final int maxCount) {
        entries = new LinkedHashMap<Object, Item>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<Object, Item> eldest) {
                return size() > maxCount;
            }
        };
    }

    public synchronized void put(Object key, Object value, Map attributes) {
        Object ttl = attributes == null ? null : attributes.get("_ttl");
        long expires = ttl == null ? Long.MAX_VALUE : System.currentTimeMillis() + Long.parseLong(ttl.toString());
        entries.put(key, new Item(value, expires));
    }

    public synchronized Object get(Object key) {
        Item entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expires <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public synchronized Set keySet() {
        long now = System.currentTimeMillis();
        for (Iterator<Item> it = entries.values().iterator(); it.hasNext();) {
            if (it.next().expires <= now) {
                it.remove();
            }
        }
        return new HashSet<Object>(entries.keySet());
    }

    public synchronized void remove(Object key) {
        entries.remove(key);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
