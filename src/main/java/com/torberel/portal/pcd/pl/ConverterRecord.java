package com.torberel.portal.pcd.pl;

/**
 * Record holding a pair of associated objects and their access statistics.
 */
final class ConverterRecord {

    /**
     * First object.
     */
    Object object1;

    /**
     * Second object.
     */
    Object object2;

    /**
     * Last access indicator.
     */
    long lastAccess;

    /**
     * Access counter.
     */
    long numAccessed = 0;

    /**
     * Creates an instance of <code>ConverterRecord</code>.
     */
    ConverterRecord(Object object1, Object object2, long lastAccessCount)
    {
        this.object1 = object1;
        this.object2 = object2;
        // numAccessed starts at 0, and lastAccess stores the counter value the caller passes in.
        lastAccess = lastAccessCount;
    }
}
