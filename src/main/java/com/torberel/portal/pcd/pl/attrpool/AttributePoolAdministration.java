package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.io.Serializable;

/**
 * Implements the AttributePoolAdministrationMBean
 */
public class AttributePoolAdministration implements AttributePoolAdministrationMBean {
	private ITrace trace;
	private ILocation location;

	public AttributePoolAdministration(ITrace aTrace) {
		trace = aTrace;
		location = trace.getLocation("AttributePoolAdministration");
	}

	/**
	 * returns the state of the attribute factory manager
	 */
	public Serializable[][] getManagerState() {
		// Each call takes a new snapshot and logs it at level 3 before turning it into the name
		// and value table for JMX.
		IPlAttributePoolBaseObj.State state = PlFactory.getInstance().getAttributeFactory().getManagerState();
		trace.message(3, location, "AttributePoolAdministration.getManagerState", state);
		return state.toArray();
	}

	/**
	 * returns the state of the attribute factory pool
	 */
	public Serializable[][] getPoolState() {
		// Fails if the manager has not created its pool yet.
		IPlAttributePoolBaseObj.State state = PlFactory.getInstance().getAttributeFactory().getPoolState();
		trace.message(3, location, "AttributePoolAdministration.getPoolState", state);
		return state.toArray();
	}

	/**
	 * returns the state of the attribute factory pool policy
	 */
	public Serializable[][] getPolicyState() {
		IPlAttributePoolBaseObj.State state = PlFactory.getInstance().getAttributeFactory().getPolicyState();
		trace.message(3, location, "AttributePoolAdministration.getPolicyState", state);
		return state.toArray();
	}

}
