/*
 * Handles the clear-selected-entries cluster event from both ends. buildResponseContainer reads a
 * data type and a comma-joined key string from the event data. It clears those entries in the
 * local cache through CacheAdministratorController. It then stores either the numeric return code
 * under "ClearOperationStatus" or the exception message under "NavigationCacheException".
 * getStatusOfRemoteClearOperation later reads the inherited responseContainer back into a
 * ClearOperationStatus, or rethrows the stored message. The two static convertSelectedKeys
 * overloads turn the key list into that string and back.
 */
package com.torberel.portal.navigation.cache.connector.management;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.navigation.cache.connector.CacheAdministratorController;
import com.torberel.portal.navigation.cache.connector.CacheConnectorDataType;
import com.torberel.portal.navigation.cache.util.NavigationCacheException;
import com.torberel.portal.prt.service.notification.TopicData;
import com.torberel.portal.prt.service.notification.TopicDataContainer;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class ClearRemoteSelectedEntriesEventResponse extends CacheNotifierEventResponse {

	private static PPLogger logger = new PPLogger("/Server", "com.sap.portal.navigation.cache");

	public ClearRemoteSelectedEntriesEventResponse() {

		// Stores this class's fully qualified name in the inherited responseClassType field.
		responseClassType = ClearRemoteSelectedEntriesEventResponse.class.getName();
	}

	@Override
	public TopicDataContainer buildResponseContainer(String eventType, Map eventDataMap, String originId,
			String connectorKey, String targetId) {
		logger.trace(TracingConsts.PATH, "ClearRemoteSelectedEntriesEventResponse.buildResponseContainer",
				"Enter method");

		// The base container is built first, so the status or exception topic is added on top of
		// whatever the superclass already put in.
		TopicDataContainer responseDataContainer = super.buildResponseContainer(eventType, eventDataMap, originId,
				connectorKey, targetId);

		// get data type from payload data
		String cacheDataTypeStr = (String) eventDataMap.get("CacheConnectorDataType");
		CacheConnectorDataType cacheDataType = CacheConnectorDataType.parseType(cacheDataTypeStr);

		// get Selected Keys
		String selectedKeysStr = (String) eventDataMap.get("selectedKeys");
		// The string is expected in the form written by convertSelectedKeys(Vector); for example
		// "a,b," becomes the vector [a, b].
		Vector selectedKeys = ClearRemoteSelectedEntriesEventResponse.convertSelectedKeys(selectedKeysStr);

		// Only NavigationCacheException is caught here. It becomes a topic instead of being
		// thrown, so the container is still returned and the message reaches
		// getStatusOfRemoteClearOperation, which rethrows it.
		try {
			ClearOperationStatus clearStatus = CacheAdministratorController.clearLocalSelectedCacheEntries(
					connectorKey, cacheDataType, selectedKeys);
			responseDataContainer.addTopicData("ClearOperationStatus", Integer.toString(clearStatus
					.returnCode()));
		} catch (NavigationCacheException e) {
			logger.traceThrowableT(TracingConsts.ERROR, "ClearRemoteSelectedEntriesEventResponse.buildResponseContainer",
					e, "Failed to clear selected entries on remote node");
			responseDataContainer.addTopicData("NavigationCacheException", e.getMessage());
		}
		logger.trace(TracingConsts.PATH, "ClearRemoteSelectedEntriesEventResponse.buildResponseContainer",
				"Exit method");
		return responseDataContainer;
	}

	/**
	 * Puts a comma after every key, including the last: [a, b] gives "a,b," and an empty vector
	 * gives "". Each element must be a String, or the cast fails.
	 */
	public static String convertSelectedKeys(Vector selectedKeysVec) {
		// convert selected keys to string
		StringBuffer selectedKeysStr = new StringBuffer();

		// go over vector of strings and concatenate them with commas
		Iterator selectedKeysIter = selectedKeysVec.iterator();
		while (selectedKeysIter.hasNext()) {
			String key = (String) selectedKeysIter.next();
			selectedKeysStr.append(key + ",");
		}
		return selectedKeysStr.toString();
	}

	/**
	 * StringTokenizer drops empty tokens, so the trailing comma from the other overload adds
	 * nothing, and "a,,b" also gives [a, b]. A key that itself contains a comma comes back as two
	 * keys.
	 */
	public static Vector convertSelectedKeys(String selectedKeysStr) {
		// parse seleced Keys from String and populate vector with the selected
		// keys
		StringTokenizer tokenizer = new StringTokenizer(selectedKeysStr, ",");
		Vector selectedKeysVec = new Vector();
		while (tokenizer.hasMoreTokens()) {
			String key = tokenizer.nextToken();
			selectedKeysVec.add(key);
		}
		return selectedKeysVec;
	}

	public ClearOperationStatus getStatusOfRemoteClearOperation() throws NavigationCacheException {
		logger.trace(TracingConsts.PATH, "ClearRemoteSelectedEntriesEventResponse.getStatusOfRemoteClearOperation",
				"Enter method");

		// Failure is the default result, returned when the container is invalid or holds no status
		// topic.
		ClearOperationStatus status = ClearOperationStatus.FINISHED_WITH_FAILURE;

		if (isResponseContentValid()) {

			// check if navigation cache exception was thrown while attempt to
			// clear selected entries on remote cluster node
			TopicData exceptionMessageData = responseContainer
					.getTopicDataValue("NavigationCacheException");
			// The exception topic is checked before the status topic. buildResponseContainer
			// writes only one of the two, and a stored message is rethrown as a new
			// NavigationCacheException.
			if (exceptionMessageData != null) {
				String navigationCacheExceptionMessage = exceptionMessageData.getTopicValue();
				logger.trace(TracingConsts.ERROR,
						"ClearRemoteSelectedEntriesEventResponse.getStatusOfRemoteClearOperation",
						"NavigationCacheException was thrown while attempt to getStatusOfRemoteClearOperation from nodeId {0}",
						originNodeId);
				throw new NavigationCacheException(navigationCacheExceptionMessage);
			}

			// extract status from container
			TopicData clearOperationStatusData = responseContainer
					.getTopicDataValue("ClearOperationStatus");
			// The value is the decimal string written from returnCode() when the container was
			// built. ClearOperationStatus.parseClearOperationStatus maps it back to a constant.
			if (clearOperationStatusData != null) {
				String returnCodeStr = clearOperationStatusData.getTopicValue();

				// parse status returns code string to status value
				status = ClearOperationStatus.parseClearOperationStatus(returnCodeStr);
			}
		} else {
			logger.trace(TracingConsts.ERROR,
					"ClearRemoteSelectedEntriesEventResponse.getStatusOfRemoteClearOperation",
					"error in ClearRemoteSelectedEntriesEventResponse response container is not valid");

		}

		logger.trace(TracingConsts.PATH, "ClearRemoteSelectedEntriesEventResponse.getStatusOfRemoteClearOperation",
				"Exit method status {0}", status.toString());
		return status;
	}
}
