/*
 * Result codes for a cache clear operation, kept as three shared constants with values 1 to 3
 * built on OperationStatus. parseClearOperationStatus turns a numeric return-code string back into
 * one of these constants. A set of connector names whose clear failed can be attached to a status.
 */
package com.torberel.portal.navigation.cache.connector.management;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;

import java.util.Set;

public class ClearOperationStatus extends OperationStatus {
	private static PPLogger logger = new PPLogger("/Server",
			"com.sap.portal.navigation.cache");
	/**
	 * Stays null until the setter is called; the setter stores the given set reference as it is.
	 */
	private Set connecotrNamesOnWhichClearFailed = null;

	private ClearOperationStatus(String status, int statusValue) {
		super(status, statusValue);

	}

	public static final ClearOperationStatus FINISHED_SUCCESSFULLY = new ClearOperationStatus(
			"Finished Successfully,all cache regions were cleared",
			1);

	public static final ClearOperationStatus FINISHED_WITH_FAILURE = new ClearOperationStatus(
			"Finished with Failure", 2);

	/**
	 * indicates that clearing the cache failed for at least one connector
	 */

	public static final ClearOperationStatus PARTIALLY_CLEAR = new ClearOperationStatus(
			"Failed to clear cache of all connectors",
			3);

	/*
	 * holds connector names on which clear has failed
	 */
	public Set getConnecotrNamesOnWhichClearFailed() {
		return connecotrNamesOnWhichClearFailed;
	}

	/**
	 * The statuses are shared singletons, so setting this set on a constant changes it for every
	 * caller that holds that constant.
	 */
	public void setConnecotrNamesOnWhichClearFailed(Set connecotrNamesOnWhichClearFailed) {
		this.connecotrNamesOnWhichClearFailed = connecotrNamesOnWhichClearFailed;
	}

	/**
	 * Parses the code, wraps it in an OperationStatus and compares it with FINISHED_WITH_FAILURE
	 * and then PARTIALLY_CLEAR. Any code that matches neither, such as "1" or "7", returns
	 * FINISHED_SUCCESSFULLY. Null or non-numeric text such as "abc" makes parseInt throw
	 * NumberFormatException, which is only traced, so the FINISHED_SUCCESSFULLY default is
	 * returned as well.
	 */
	public static ClearOperationStatus parseClearOperationStatus(String statusReturnCode) {
		ClearOperationStatus status = FINISHED_SUCCESSFULLY;
		try {
			// convert stringRep to integer
			int rc = Integer.parseInt(statusReturnCode);
			// create dummy object which will be used for comparing equals
			OperationStatus dummyStatus = new OperationStatus(rc);

			if (ClearOperationStatus.FINISHED_WITH_FAILURE.equals(dummyStatus)) {
				status = FINISHED_WITH_FAILURE;
			}

			else if (PARTIALLY_CLEAR.equals(dummyStatus)) {
				status = PARTIALLY_CLEAR;
			}

		}

		catch (NumberFormatException e) {
			logger.traceThrowableT(TracingConsts.DEBUG, "ClearOperationStatus.parseStatus",
					e, "failed to parse status for the given status return code  "
							+ statusReturnCode);
		}
		return status;
	}
}
