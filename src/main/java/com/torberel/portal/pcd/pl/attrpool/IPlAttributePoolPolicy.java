package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.pl.PlAttribute;

/**
 * policy interface of the attribute pool
 * responsible on deciding which attribute to pool and which not
 * used internally inside the attribute manager
 */
public interface IPlAttributePoolPolicy extends IPlAttributePoolBaseObj {
	/**
	 * Values are compared in the manager's switch; any other value is treated as not pooled.
	 */
	public static final int STS_POOLED = 1;
	public static final int STS_INDIFFERENT = 0;
	public static final int STS_NOT_POOLED = -1;

	/**
	 * returns whether the attribute should be pooled or not or irrelevant
	 * @param attr - the attribute to check for pooling
	 * @return	STS_POOLED - indicating that the attribute should be pooled
	 * 			STS_INDIFFERENT - indicating that pooling is irrelevant
	 * 			STS_NOT_POOLED - indicating that the attribute shouldn't be pooled
	 */
	public int getPoolStatus(PlAttribute attr);

	/**
	 * Releases policy resources, separately from the pool's close.
	 */
	public void close();
}
