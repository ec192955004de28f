package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.List;

/**
 * abstract class for all pl attribute pool manager implementations
 */

public abstract class PlAbsPoolManager extends PlAbsPoolBaseObj implements IPlAttributePoolManager {

	private volatile boolean initialized = false;
	/**
	 * trace holder
	 */
	protected ITrace trace = PlFactory.getInstance().getTrace();
	/**
	 * location holder
	 */
	protected ILocation location = trace.getLocation(TRACE_LOCATION);

	/** 
	 * @see com.torberel.portal.pcd.pl.attrpool.IPlAttributePoolManager#get(com.torberel.portal.pcd.pl.PlAttribute)
	 */
	public PlAttribute get(PlAttribute aPlAttributeId) {
		// The policy decides per attribute. INDIFFERENT only looks up an existing pooled copy,
		// POOLED may insert the attribute, and NOT_POOLED or any unknown status returns the
		// attribute unchanged.
		switch (getPolicy().getPoolStatus(aPlAttributeId)) {
			case IPlAttributePoolPolicy.STS_INDIFFERENT :
				return getPool().get(aPlAttributeId);
			case IPlAttributePoolPolicy.STS_POOLED :
				return getPool().pool(aPlAttributeId);
			case IPlAttributePoolPolicy.STS_NOT_POOLED :
			default :
				return aPlAttributeId;
		}
	}

	/** 
	 * @see com.torberel.portal.pcd.pl.attrpool.IPlAttributePoolManager#getStatistics()
	 */
	public PlAttributePoolStatistics getStatistics() {
		IPlAttributePool pool = getPool();
		return new PlAttributePoolStatistics(pool.getTotalAttributeCount(), pool.getPooledAttributeCount(), pool
				.size());
	}

	/**
	 * submits the manager configuration parameters
	 * @return List<Parameter> - the configuration parameters list
	 */
	protected List<Parameter> getMyConfigurationParameters() {
		return super.getConfigurationParameters();
	}

	/**
	 * looking for the pool and its policy configuration parameters
	 * @see com.torberel.portal.pcd.config.IConfigurable#getConfigurationParameters()
	 */
	public List<Parameter> getConfigurationParameters() {
		// Relies on getMyConfigurationParameters returning a new modifiable list, since entries
		// are appended to it.
		List<Parameter> list = getMyConfigurationParameters();
		// The pool and policy exist only after init, so calling this before the first
		// configuration update fails with NullPointerException.
		list.addAll(getPool().getConfigurationParameters());
		list.addAll(getPolicy().getConfigurationParameters());
		return list;
	}

	/**
	 * notification for changes in the configuration
	 * a mechanism for initialization has been created (only once a method init(...) is calling)
	 * @see com.torberel.portal.pcd.config.IConfigurable#updateConfiguration(com.torberel.portal.pcd.config.IConfiguration)
	 */
	public void updateConfiguration(IConfiguration aConfiguration) {
		super.updateConfiguration(aConfiguration);
		// The first call runs init and every later call runs update. Between the check and the
		// set, a concurrent first call could run init twice.
		if (initialized) {
			update(aConfiguration);
		}
		else {
			initialized = true;
			init(aConfiguration);
		}
	}

	/**
	 * returns the current state of the policy
	 */
	public State getPolicyState() {
		return getPolicy().getState();
	}

	/**
	 * returns the current state of the pool
	 */
	public State getPoolState() {
		return getPool().getState();
	}

	/**
	 * provides access to the internal pool
	 * @return IPlAttributePool - the pool object
	 */
	protected abstract IPlAttributePool getPool();

	/**
	 * provides access to the policy object
	 * @return IPlAttributePoolPolicy - the policy object
	 */
	protected abstract IPlAttributePoolPolicy getPolicy();

	/**
	 * called on the first configuration update
	 *
	 */
	protected abstract void init(IConfiguration aConfiguration);

	/**
	 * called on all updates of the configuration
	 */
	protected abstract void update(IConfiguration aConfiguration);

}
