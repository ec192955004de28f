package com.torberel.portal.security.usermanagement;

import java.util.HashMap;
import java.util.Map;

/**
 * A synchronized map for the user management's caches. The entries carry their own time stamps;
 * their users decide when an entry is too old and invalidate it.
 */
public class UMCache {
    /**
     * The map is a plain HashMap and is reached only through the synchronized methods below, which
     * keeps it consistent across threads.
     */
    private final Map _entries = new HashMap();
    private final Logger _logger;

    /**
     * The logger must be non-null, since invalidate calls it on every removal.
     */
    public UMCache(Logger logger) {
        _logger = logger;
    }

    public synchronized Object get(Object key) {
        return _entries.get(key);
    }

    public synchronized void put(Object key, Object value) {
        _entries.put(key, value);
    }

    /**
     * @return true when an entry was removed
     */
    public synchronized boolean invalidate(Object key) {
        // A key mapped to a null value is removed but reported as false, the same as an absent
        // key.
        boolean removed = _entries.remove(key) != null;
        if (removed && _logger.isDebug()) {
            _logger.log("cache entry " + key + " invalidated", Logger.MSG_DEBUG, "invalidate");
        }
        return removed;
    }
}
