/*
 * Issues generation 0 and weight 0 and its increment does nothing, so weights from it stay 0 and
 * CacheManager.traverse does not pin those entries.
 */
package com.torberel.portal.pcd.gl.xfs.cmgr;

public class ZeroCacheWeightManager implements ICacheWeightManager{

    public void doNewGeneration(long generation) {
    }

    public long getCurrentGeneration() {
        return 0;
    }

    public double getInitialWeight() {
        return 0;
    }

    public void increment(CacheWeight weight) {
    }

}
