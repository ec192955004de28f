/*
 * Holds one set of soft cache figures (request, hit, invalidation and eviction counts plus the
 * entry count), filled and read through plain setters and getters, and derives a whole-number hit
 * percentage from the request and hit counts.
 */
package com.torberel.portal.softcache;

/**
 * This class represents a container for soft cache statistical data.
 */
public class SoftCacheStatistic {
    private long numberOfCacheRequests;
    private long numberOfCacheHits;
    private long numberOfInvalidatedObjects;
    private long numberOfEvictedObjects;
    private int size;

    public long getNumberOfCacheHits() {
        return numberOfCacheHits;
    }

    public void setNumberOfCacheHits(long numberOfCacheHits) {
        this.numberOfCacheHits = numberOfCacheHits;
    }

    public long getNumberOfCacheRequests() {
        return numberOfCacheRequests;
    }

    public void setNumberOfCacheRequests(long numberOfCacheRequests) {
        this.numberOfCacheRequests = numberOfCacheRequests;
    }

    public long getNumberOfEvictedObjects() {
        return numberOfEvictedObjects;
    }

    public void setNumberOfEvictedObjects(long numberOfEvictedObjects) {
        this.numberOfEvictedObjects = numberOfEvictedObjects;
    }

    public long getNumberOfInvalidatedObjects() {
        return numberOfInvalidatedObjects;
    }

    public void setNumberOfInvalidatedObjects(long numberOfInvalidatedObjects) {
        this.numberOfInvalidatedObjects = numberOfInvalidatedObjects;
    }

    /**
     * Returns hits as a percentage of requests, truncated toward zero: 7 hits of 9 requests gives
     * 700 / 9 = 77. With zero requests it returns 0 rather than dividing by zero.
     */
    public int getHitRatio() {
        if( numberOfCacheRequests > 0 ) {
            Long hr = (numberOfCacheHits*100)/numberOfCacheRequests;
            return hr.intValue();
        }
        else {
            return 0;
        }
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Zeroes all four counters and the size together; the returned value is always 0.
     */
    public int resetAll() {
        this.numberOfCacheRequests = 0;
        this.numberOfCacheHits = 0;
        this.numberOfInvalidatedObjects = 0;
        this.numberOfEvictedObjects = 0;
        this.size = 0;
        return 0;
    }

}
