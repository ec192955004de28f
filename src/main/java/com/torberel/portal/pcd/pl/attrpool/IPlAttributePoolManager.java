package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.pl.PlAttribute;

/**
 * pl attribute pool manager
 * central panel for controlling the cache for attributes
 */
public interface IPlAttributePoolManager extends IPlAttributePoolBaseObj {

	/**
	 * looking up the pool for reusage
	 * @param aPlAttributeId - a PlAttribute holdning the meta information required for seeking the cached object
	 * @return PlAttribute - the cached object
	 */
	public PlAttribute get(PlAttribute aPlAttributeId);

	/**
	 * retrieving statistics for retrieving information about the pool efficiency
	 * @return PlAttributePoolStatistics - the statistics object
	 */
	public PlAttributePoolStatistics getStatistics();

	/**
	 * Must not be called before the first configuration update, because the pool does not exist
	 * until then.
	 */
	public State getPoolState();

	/**
	 * Must not be called before the first configuration update, because the policy does not exist
	 * until then.
	 */
	public State getPolicyState();

}
