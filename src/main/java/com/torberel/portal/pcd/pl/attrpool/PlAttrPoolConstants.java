package com.torberel.portal.pcd.pl.attrpool;

/**
 * attributes pool constants
 * this interface is generally implemented by all attributes pool objects
 */
public interface PlAttrPoolConstants {

	/**
	 * generic properties prefix for components of the JLo attribute pool
	 */
	public static final String PROP_PREFIX = "Pcd.Pl.AttributePool.";
	/**
	 * general delimiter used in some configuration properties
	 */
	public static final String PROP_VALUE_DELIMITER = ",";
	/**
	 * const for an empty String
	 */
	public static final String EMPTY_STRING = "";
	/**
	 * holds the location path for the trace messages
	 */
	public static final String TRACE_LOCATION = "Pl.AttributePool";

}
