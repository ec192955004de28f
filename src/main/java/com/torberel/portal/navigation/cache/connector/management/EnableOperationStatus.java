/*
 * Extends OperationStatus with outcome constants for enabling a connector's cache (codes 1 to 5)
 * and a settable set of connector names on which enabling failed. Equality is inherited and
 * compares only the code, so FINISHED_SUCCESSFULLY here equals
 * OperationStatus.FINISHED_SUCCESSFULLY.
 */
package com.torberel.portal.navigation.cache.connector.management;

import java.util.Set;

public class EnableOperationStatus extends OperationStatus {

	/**
	 * Starts null. Because instances are the shared constants, a set stored through the setter is
	 * seen by every holder of that constant.
	 */
	private Set connecotrNamesOnWhichEnableFailed = null;

	private EnableOperationStatus(String status, int statusValue) {
		super(status, statusValue);
	}

	public static final EnableOperationStatus FINISHED_SUCCESSFULLY = new EnableOperationStatus(
			"Finished Successfully,all cache regions were enabled", 1);

	public static final EnableOperationStatus FINISHED_WITH_FAILURE = new EnableOperationStatus(
			"Finished with Failure", 2);

	public static final EnableOperationStatus CONNECTOR_NOT_CACHEABLE = new EnableOperationStatus(
			"Connector is not cacheable", 3);

	public static final EnableOperationStatus MISMATCH_CONFIGURATION = new EnableOperationStatus(
			"Mismatch configutation", 4);

	public static final EnableOperationStatus PARTIALLY_ENABLED = new EnableOperationStatus(
			"Partially Enabled, not alll cache regions were enabled", 5);

	public Set getConnecotrNamesOnWhichEnabledFailed() {
		return connecotrNamesOnWhichEnableFailed;
	}

	public void setConnecotrNamesOnWhichEnabledFailed(Set connecotrNamesOnWhichClearFailed) {
		this.connecotrNamesOnWhichEnableFailed = connecotrNamesOnWhichClearFailed;
	}

}
