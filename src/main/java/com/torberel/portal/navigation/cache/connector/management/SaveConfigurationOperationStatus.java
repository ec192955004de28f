/*
 * Adds a third outcome for saving cache configuration, UNCHANGED_CONFIGURATION with code 3, beside
 * success 1 and failure 2. Through the inherited equals, those two equal OperationStatus's own
 * constants.
 */
package com.torberel.portal.navigation.cache.connector.management;

public class SaveConfigurationOperationStatus extends OperationStatus {

	private SaveConfigurationOperationStatus(String status, int statusValue) {
		super(status, statusValue);
	}

	public static final SaveConfigurationOperationStatus FINISHED_SUCCESSFULLY = new SaveConfigurationOperationStatus(
			"Finished Successfully", 1);

	public static final SaveConfigurationOperationStatus FINISHED_WITH_FAILURE = new SaveConfigurationOperationStatus(
			"Finished with Failure", 2);

	public static final SaveConfigurationOperationStatus UNCHANGED_CONFIGURATION = new SaveConfigurationOperationStatus(
			"No new configuration to update", 3);

}
