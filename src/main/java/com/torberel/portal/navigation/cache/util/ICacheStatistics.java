/*
 * Read-only hit and miss counters reported for a cache region.
 */
package com.torberel.portal.navigation.cache.util;

public interface ICacheStatistics {

    public long getHitCount();

    public long getMissCount();
}
