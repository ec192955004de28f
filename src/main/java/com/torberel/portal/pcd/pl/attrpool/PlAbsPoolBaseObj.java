/*
 * Supplies the state and configuration defaults that pool objects inherit: the state lists the
 * implementing class name, the creation time and the time of the last configuration update.
 */
package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.config.IConfiguration;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * base class for all pool object implementations
 *
 */
public class PlAbsPoolBaseObj implements IPlAttributePoolBaseObj {
	private final long creationTime = System.currentTimeMillis();
	/**
	 * Stays 0 until updateConfiguration first runs, so until then the state reports a Date built
	 * from 0 as the last update time.
	 */
	private volatile long lastUpdateTime;

	/** 
	 * @see com.torberel.portal.pcd.pl.attrpool.IPlAttributePoolBaseObj#getState()
	 */
	public State getState() {
		State state = new State();
		state.addItem("Implementation", this.getName());
		state.addItem("Creation Time", new Date(creationTime));
		state.addItem("Last Configuration Update Time", new Date(lastUpdateTime));
		return state;
	}

	/** 
	 * @see com.torberel.portal.pcd.config.IConfigurable#getConfigurationParameters()
	 */
	public List<Parameter> getConfigurationParameters() {
		// Returns a new list on each call, because PlAbsPoolManager appends the pool and policy
		// parameters to the list it gets here.
		return new LinkedList<Parameter>();
	}

	/** 
	 * @see com.torberel.portal.pcd.config.IConfigurable#getName()
	 */
	public String getName() {
		return this.getClass().getName();
	}

	/** 
	 * @see com.torberel.portal.pcd.config.IConfigurable#updateConfiguration(com.torberel.portal.pcd.config.IConfiguration)
	 */
	public void updateConfiguration(IConfiguration aConfiguration) {
		lastUpdateTime = System.currentTimeMillis();
	}

}
