/*
 * Carries the get-remote-cache-content cluster event: one side lists filtered local cache entries
 * into a response container, and the other reads them back as CacheEntryDecorator objects.
 * buildResponseContainer asks CacheAdministratorController for the entries matching the data type
 * and filter in the event data. It stores the entry count under "NumOfObjectsTopic" and each
 * entry's string form under "decorator0", "decorator1" and so on, or an exception message if the
 * lookup fails. processResponseResult gathers the prefixed keys into decoratorKeys, which
 * getRemoteCacheContent then walks to parse each entry, while getRemoteNumOfEntries reads the
 * count.
 */
package com.torberel.portal.navigation.cache.connector.management;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.navigation.cache.connector.CacheAdministratorController;
import com.torberel.portal.navigation.cache.connector.CacheConnectorDataType;
import com.torberel.portal.navigation.cache.util.NavigationCacheException;
import com.torberel.portal.prt.service.notification.TopicData;
import com.torberel.portal.prt.service.notification.TopicDataContainer;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class GetRemoteCacheContentEventResponse extends CacheNotifierEventResponse {

	private static PPLogger logger = new PPLogger("/Server", "com.sap.portal.navigation.cache");

	/**
	 * Filled only by processResponseResult; until that has run, getRemoteCacheContent finds no
	 * keys and returns an empty vector. As a HashSet, it does not keep the decorator0, decorator1
	 * order.
	 */
	private Set decoratorKeys = new HashSet();

	/**
	 * Shared by writer and reader: buildResponseContainer appends a counter to this prefix, and
	 * processResponseResult selects keys by it. Both must therefore use the same prefix, and no
	 * other topic key may start with it.
	 */
	private static final String DECORATOR_KEY_PREFIX = "decorator";

	public GetRemoteCacheContentEventResponse() {

		responseClassType = GetRemoteCacheContentEventResponse.class.getName();
	}

	protected void processResponseResult() {
		logger.trace(TracingConsts.PATH, "GetRemoteCacheContentEventResponse.processEventResponse", "Enter method");

		// Superclass processing runs first. The key scan reads responseContainer only when
		// isResponseContentValid reports it usable.
		super.processResponseResult();

		// extract all decorators from responseContainer
		if (isResponseContentValid()) {
			Enumeration keysEnumeration = responseContainer.getTopicDataKeys();
			while (keysEnumeration.hasMoreElements()) {
				String key = (String) keysEnumeration.nextElement();

				// Any key starting with the prefix, such as "decorator3", is taken as an entry;
				// keys such as "NumOfObjectsTopic" are skipped.
				if (key.startsWith(DECORATOR_KEY_PREFIX)) {
					decoratorKeys.add(key);
				}
			}
		}

		logger.trace(TracingConsts.PATH, "GetRemoteCacheContentEventResponse.processEventResponse",
				"Exit method number of decoratorKeys received from response {0} ", decoratorKeys.toString());
	}

	public Integer getRemoteNumOfEntries() throws NavigationCacheException {
		// check if navigation cache exception was thrown while attempt to
		// getRemoteNumOfEntries on remote cluster node
		TopicData exceptionMessageData = responseContainer
				.getTopicDataValue("NavigationCacheException");
		// The exception topic is checked here before the validity test, and a stored message is
		// rethrown as a NavigationCacheException.
		if (exceptionMessageData != null) {
			String navigationCacheExceptionMessage = exceptionMessageData.getTopicValue();
			logger.trace(TracingConsts.ERROR, "GetRemoteCacheContentEventResponse.getRemoteCacheContent",
					"NavigationCacheException was thrown while attempt to getRemoteCacheContent from nodeId {0}",
					originNodeId);
			throw new NavigationCacheException(navigationCacheExceptionMessage);
		}

		int numOfObjects = 0;

		logger.trace(TracingConsts.PATH, "GetRemoteCacheContentEventResponse.getRemoteNumOfEntries", "Enter method");

		// With an invalid container the count stays 0. With a valid one, the topic value must be a
		// decimal string such as "42", as written by buildResponseContainer, or Integer.parseInt
		// throws NumberFormatException.
		if (isResponseContentValid()) {
			TopicData numOfObjectsTopicData = responseContainer.getTopicDataValue("NumOfObjectsTopic");
			numOfObjects = Integer.parseInt(numOfObjectsTopicData.getTopicValue());
		}

		return new Integer(numOfObjects);
	}

	public Vector getRemoteCacheContent() throws NavigationCacheException {
		logger.trace(TracingConsts.PATH, "GetRemoteCacheContentEventResponse.getRemoteCacheContent", "Enter method");

		Vector cacheDecoratorsVec = new Vector();

		if (isResponseContentValid()) {
			// check if navigation cache exception was thrown while attempt to
			// getRemoteCacheContent from remote cluster node
			TopicData exceptionMessageData = responseContainer
					.getTopicDataValue("NavigationCacheException");
			if (exceptionMessageData != null) {
				String navigationCacheExceptionMessage = exceptionMessageData.getTopicValue();
				logger.trace(TracingConsts.ERROR, "GetRemoteCacheContentEventResponse.getRemoteCacheContent",
						"NavigationCacheException was thrown while attempt to getRemoteCacheContent from nodeId {0}",
						originNodeId);
				throw new NavigationCacheException(navigationCacheExceptionMessage);
			}

			// rebuild a decorator object for every decorator key in the response
			Iterator decoratorKeysIter = decoratorKeys.iterator();
			while (decoratorKeysIter.hasNext()) {
				String decoratorKey = (String) decoratorKeysIter.next();
				TopicData decoratorTopicData = responseContainer.getTopicDataValue(decoratorKey);
				// A collected key that has no value in the container is skipped rather than
				// failing.
				if (decoratorTopicData != null) {
					String decoratorString = decoratorTopicData.getTopicValue();
					// parse decorator object from string
					CacheEntryDecorator decoratorObj = CacheEntryDecorator.parseDecorator(decoratorString);
					cacheDecoratorsVec.add(decoratorObj);
					logger.trace(TracingConsts.DEBUG, "GetRemoteCacheContentEventResponse.getRemoteCacheContent",
							"After parsing decoratorString {0} to decorator object {1}", decoratorString, decoratorObj
									.toString());
				}
			}
		} else {
			logger.trace(TracingConsts.ERROR, "GetRemoteCacheContentEventResponse.getRemoteCacheContent",
					"error in GetRemoteCacheContentEventResponse response container is not valid");

		}
		logger.trace(TracingConsts.PATH, "GetRemoteCacheContentEventResponse.getRemoteCacheContent",
				"Exit method number of decorators retrieved from remote cache {0}", Integer.toString(cacheDecoratorsVec
						.size()));
		return cacheDecoratorsVec;
	}

	public TopicDataContainer buildResponseContainer(String eventType, Map eventDataMap, String originId,
			String connectorKey, String targetId) {
		logger.trace(TracingConsts.DEBUG, "GetRemoteCacheContentEventResponse.buildResponseContainer", "Enter Method");

		// create topic data container
		TopicDataContainer responseDataContainer = super.buildResponseContainer(eventType, eventDataMap, originId,
				connectorKey, targetId);
		try {
			// get cacheDataType;
			String cacheDataTypeStr = (String) eventDataMap.get("CacheConnectorDataType");
			CacheConnectorDataType cacheDataType = CacheConnectorDataType.parseType(cacheDataTypeStr);

			// get filter
			String filter = (String) eventDataMap.get("filter");

			// collect the filtered local cache content
			Vector numOfObjects = new Vector();
			// numOfObjects is an out-parameter, and the count is read from its index 0 right after
			// the call, so the call must leave an element there. The returned vector's elements
			// are cast to CacheEntryDecorator below.
			Vector localCacheEntriesVec = CacheAdministratorController.getLocalFilteredCacheContent(connectorKey,
					cacheDataType, filter, numOfObjects);
			// put the number of object inside the response containter
			responseDataContainer.addTopicData("NumOfObjectsTopic", numOfObjects.get(0).toString());

			// add all entries collected from remote node to the response data
			// container
			int numberOfDecorators = 0;
			Iterator localCacheEntriesIter = localCacheEntriesVec.iterator();
			while (localCacheEntriesIter.hasNext()) {
				CacheEntryDecorator decoratorObj = (CacheEntryDecorator) localCacheEntriesIter.next();
				// convert decorator to string
				String decoratorDataStr = decoratorObj.convertDecorator();
				// Keys are numbered from 0 in the order the controller returned the entries; three
				// entries give decorator0, decorator1 and decorator2.
				responseDataContainer.addTopicData(GetRemoteCacheContentEventResponse.DECORATOR_KEY_PREFIX
						+ numberOfDecorators, decoratorDataStr);
				numberOfDecorators++;
			}
			logger
					.trace(
							TracingConsts.DEBUG,
							"GetRemoteCacheContentEventResponse.buildResponseContainer",
							"Number of cache decorators build in GetRemoteCacheContentEventResponse from cluster node {0} is {1} ",
							originId, Integer.toString(numberOfDecorators));
		} catch (NavigationCacheException e) {
			// The failure is logged and its message stored under the exception topic, so a
			// container is still returned. Any count or decorator topics added before the failure
			// stay in it.
			logger.traceThrowableT(TracingConsts.ERROR, "GetRemoteCacheContentEventResponse.buildResponseContainer", e,
					"Failed to GetRemoteCacheContent from remote node");
			responseDataContainer.addTopicData("NavigationCacheException", e.getMessage());
		}

		logger.trace(TracingConsts.DEBUG, "GetRemoteCacheContentEventResponse.buildResponseContainer", "Exit Method");
		return responseDataContainer;
	}

	public String toString() {
		return super.toString();
	}
}
