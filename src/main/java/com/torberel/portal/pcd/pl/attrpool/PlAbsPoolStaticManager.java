package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.config.IConfiguration;

/**
 * a static manager which creates the pool and its policy once on initialization
 * and ignores later configuration updates
 */

public abstract class PlAbsPoolStaticManager extends PlAbsPoolManager {

	private IPlAttributePool pool;
	private IPlAttributePoolPolicy policy;

	/**
	 * returns the policy
	 */
	protected IPlAttributePoolPolicy getPolicy() {
		return policy;
	}

	/**
	 * returns the pool
	 */
	protected IPlAttributePool getPool() {
		return pool;
	}

	/**
	 * creates the pool and the policy
	 */
	protected void init(IConfiguration aConfiguration) {
		pool = createPool(aConfiguration);
		// The pool is created before the policy, so a policy can rely on the same configuration as
		// the pool but not the other way round.
		policy = createPolicy(aConfiguration);
	}

	/**
	 * just a stub
	 */
	protected void update(IConfiguration aConfiguration) {

	}

	/**
	 * abstract pool creation
	 */
	protected abstract IPlAttributePool createPool(IConfiguration aConfiguration);

	/**
	 * abstract policy creation
	 */
	protected abstract IPlAttributePoolPolicy createPolicy(IConfiguration aConfiguration);

}
