/*
 * Contract for issuing and raising CacheWeight values and for switching to a new generation.
 */
package com.torberel.portal.pcd.gl.xfs.cmgr;

public interface ICacheWeightManager {
    public long getCurrentGeneration();
    public double getInitialWeight();    
    public void increment(CacheWeight weight);
    public void doNewGeneration(long generation);
}
