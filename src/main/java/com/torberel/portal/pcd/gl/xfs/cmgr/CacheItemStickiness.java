/*
 * Fixed set of three stickiness levels, 0 to 2, exposed as shared constants. The private
 * constructors allow no other instances, so levels can be compared by identity or through
 * getAsInt.
 */
package com.torberel.portal.pcd.gl.xfs.cmgr;

public class CacheItemStickiness {

    private int level;
    
    public static final CacheItemStickiness LEVEL_0 = new CacheItemStickiness(0);
    public static final CacheItemStickiness LEVEL_1 = new CacheItemStickiness(1);
    public static final CacheItemStickiness LEVEL_2 = new CacheItemStickiness(2);
    public static final CacheItemStickiness MIN_VALUE = LEVEL_0;
    public static final CacheItemStickiness MAX_VALUE = LEVEL_2;
    /**
     * Has to match the number of LEVEL constants above.
     */
    public static final int NUMBER_OF_LEVELS = 3;
    
    private CacheItemStickiness() {
    }

    private CacheItemStickiness(int level) {
        this.level = level;
    }
    
    
    public int getAsInt() {
        return level;
    }

    public String toString() {
        return Integer.toString(level);
    }

}
