/*
 * Represents an operation outcome as a display text and an integer code, with two shared constants
 * that subclasses extend with their own codes. Equality compares only the code, so constants of
 * different subclasses with the same number are equal.
 */
package com.torberel.portal.navigation.cache.connector.management;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;

public class OperationStatus {

	private static PPLogger logger = new PPLogger("/Server", "com.sap.portal.navigation.cache");

	private String status;

	private int statusValue = 0;

	protected OperationStatus(String status, int statusValue) {
		this.status = status;
		this.statusValue = statusValue;
	}

	/**
	 * Builds a code-only instance whose text stays null; parseOperationStatus uses it just to
	 * compare codes through equals.
	 */
	protected OperationStatus(int statusValue) {
		this.status = this.status;
		this.statusValue = statusValue;
	}

	/**
	 * Only the code of FINISHED_WITH_FAILURE, 2, maps to that constant; any other number, such as
	 * 1 or 3, returns FINISHED_SUCCESSFULLY.
	 */
	public static OperationStatus parseOperationStatus(String statusReturnCode) {
		OperationStatus status = FINISHED_SUCCESSFULLY;

		try {
			int rc = Integer.parseInt(statusReturnCode);
			OperationStatus dummyStatus = new OperationStatus(rc);

			if (FINISHED_WITH_FAILURE.equals(dummyStatus)) {
				status = FINISHED_WITH_FAILURE;
			}
		} catch (NumberFormatException e) {
			logger.traceThrowableT(TracingConsts.DEBUG, "OperationStatus.parseStatus", e,
					"failed to parse status for the given status return code  " + statusReturnCode);
		}
		return status;
	}

	public boolean equals(Object object) {
		OperationStatus other = (OperationStatus) object;
		return statusValue == other.statusValue;
	}

	public String toString() {
		return status;
	}

	public int returnCode() {

		return statusValue;
	}

	public int hashCode() {
		int result = (status != null ? status.hashCode() : 0);
		result = 29 * result + statusValue;
		return result;
	}

	public static final OperationStatus FINISHED_SUCCESSFULLY = new OperationStatus("Finished Successfully", 1);

	public static final OperationStatus FINISHED_WITH_FAILURE = new OperationStatus("Finished with Failure", 2);
}
