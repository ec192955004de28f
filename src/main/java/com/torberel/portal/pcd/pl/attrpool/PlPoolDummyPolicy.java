/*
 * A policy whose getPoolStatus answers -1 for every attribute and whose close has nothing to
 * release.
 */
package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.pl.PlAttribute;

public class PlPoolDummyPolicy extends PlAbsAttributePoolPolicy {

    public int getPoolStatus(PlAttribute attribute) {
        return -1;
    }

    public void close() {
    }
}
