package com.torberel.portal.pcd.pl.attrpool;

/**
 * base class for the Pl Attribute Pool (could be thread save / tread unsafe)
 */
public abstract class PlAbsAttributePool extends PlAbsPoolBaseObj implements IPlAttributePool {

	/** 
	 * @see com.torberel.portal.pcd.pl.attrpool.PlAbsPoolBaseObj#getState()
	 */
	public State getState() {
		long pooled = getPooledAttributeCount();
		long size = size();
		State state = super.getState();
		state.addItem("Total Attribute #", getTotalAttributeCount());
		state.addItem("Pooled Attribute #", pooled);
		state.addItem("Pool Size", size);
		state.addItem("Pool Maximum Size", getMaxSize());
		// Assumes every pool entry was counted once as pooled. For example, 10 pooled with 4
		// entries gives 6 found.
		state.addItem("Found Attribute #", pooled - size);
		// Integer division, so 10 pooled over 4 entries reports 2; an empty pool reports 0 and
		// avoids division by zero.
		state.addItem("Pool Ratio #", size > 0 ? (pooled / size) : 0);
		return state;
	}

}
