package com.torberel.portal.navigation.cache.util;

/**
 * One object of a navigation cache region, as a connector's cache management hands it out:
 * the hashed key it is stored under and the cached value.
 */
public class CacheEntry {
    private final String key;
    private final Object value;

    /**
     * Both fields are final, so an entry never changes after construction. Null is accepted for
     * either field.
     */
    public CacheEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
