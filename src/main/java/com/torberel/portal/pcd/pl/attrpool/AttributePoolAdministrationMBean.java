package com.torberel.portal.pcd.pl.attrpool;

import java.io.Serializable;

/**
 * jmx interface to monitor the attribute pool
 */
public interface AttributePoolAdministrationMBean {
	/**
	 * Name under which this monitor is registered.
	 */
	public static final String PCD_ATTRIBUTE_POOL_MONITOR = "AttributePoolAdministration";

	Serializable[][] getPoolState();

	Serializable[][] getPolicyState();

	Serializable[][] getManagerState();
}
