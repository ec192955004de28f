package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.pl.PlAttribute;

/**
 * Pl Attribute Pool Interface
 * used inside the Pl Pool Manager which aggregates pool & policy objects.
 * the Pl Pool Manager is used by the attribute factory exclusively
 */
public interface IPlAttributePool extends IPlAttributePoolBaseObj {
	/**
	 * Serves as the default for both the initial and the maximum pool size.
	 */
	public static final int DFLT_MAX_POOL_SIZE = 1000;
	public static final Parameter PRP_POOL_INITIAL_SIZE = new Parameter(PROP_PREFIX + "Pool.InitialSize",
			String.valueOf(DFLT_MAX_POOL_SIZE));
	public static final Parameter PRP_POOL_MAX_SIZE = new Parameter(PROP_PREFIX + "Pool.MaxSize",
			String.valueOf(DFLT_MAX_POOL_SIZE));

	/**
	 * looking up the attribute pool for reusage
	 * @param aPlAttributeId - a PlAttribute holding the meta information required for seeking the cached attribute
	 * @return PlAttribute - the cached attribute
	 */
	public PlAttribute get(PlAttribute aPlAttributeId);

	/**
	 * inserting a attribute to the cache (could throw automatically the attribute away)
	 * no thread safety mechanism for that since it isn't garanteed which attribute will be returned - the given or the pooled version....
	 * @param aPlAttribute - the attribute to be cached
	 * @return PlAttribute - the pooled version
	 */
	public PlAttribute pool(PlAttribute aPlAttribute);

	/**
	 * returns the total attributes created counter without any action on the cache itself
	 */
	public long getTotalAttributeCount();

	/**
	 * returns the pooled attributes counter
	 * @return long - the pooled attributes counter
	 */
	public long getPooledAttributeCount();

	/**
	 * get the current size of the attribute pool
	 * @return int - the current size of the pool
	 */
	public int size();

	/**
	 * clears the attribute cache
	 */
	public void clear();

	/**
	 * closes and releases all resources associated with the cache
	 */
	public void close();

	/**
	 * Reported as "Pool Maximum Size" in the pool state.
	 */
	public int getMaxSize();

}
