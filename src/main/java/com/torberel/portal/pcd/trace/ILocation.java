package com.torberel.portal.pcd.trace;

/**
 * A named trace location with its output level; messages up to this severity are written.
 */
public interface ILocation {

    public String getLocationName();
    public int getOutputLevel();
    /**
     * Levels run from 1 Severe to 4 Debug; a level of 0 lets no message of severity 1 to 4
     * through.
     */
    public void setOutputLevel(int level);
}
