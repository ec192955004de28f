/*
 * A pool that stores nothing: get and pool return the argument unchanged, every count and size is
 * zero, and clear and close do nothing, so callers can keep using the pool calls while pooling is
 * off.
 */
package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.pl.PlAttribute;

public class PlDummyPool extends PlAbsAttributePool {

    public void clear() {
    }

    public PlAttribute get(PlAttribute attribute) {
        return attribute;
    }

    public int getMaxSize() {
        return 0;
    }

    public long getPooledAttributeCount() {
        return 0;
    }

    public long getTotalAttributeCount() {
        return 0;
    }

    public int size() {
        return 0;
    }

    public PlAttribute pool(PlAttribute attribute) {
        return attribute;
    }

    public void close() {
    }
}
