/*
 * Gives pool policies the shared state and configuration behaviour of the pool base object.
 */
package com.torberel.portal.pcd.pl.attrpool;

public abstract class PlAbsAttributePoolPolicy
	extends
		PlAbsPoolBaseObj
	implements
		IPlAttributePoolPolicy {

}
