/*
 * Handles both ends of a request asking a remote node to synchronize selected navigation cache
 * entries. On the remote node, buildResponseContainer decodes the cache data type and the
 * comma-joined key list from the event map, runs the local synchronization and records either a
 * numeric status or an exception message in the response container. Back on the requesting node,
 * getStatusOfRemoteSyncOperation reads that same container: a recorded exception message is
 * rethrown, otherwise the stored return code is parsed. The two convertSelectedKeys overloads
 * encode and decode the key list carried between the two sides.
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

/**
 * <p/>
 * This class represents event response when requesting SynchronizeRemoteSelectedEntries on a remote node
 */
public class SynchronizeRemoteSelectedEntriesEventResponse extends CacheNotifierEventResponse {

    private static PPLogger logger = new PPLogger("/Server", "com.sap.portal.navigation.cache");

    public SynchronizeRemoteSelectedEntriesEventResponse() {
        responseClassType = SynchronizeRemoteSelectedEntriesEventResponse.class.getName();
    }

    /**
     * synchronizes the selected cache entries locally and builds the response container
     *
     * @param eventType
     * @param eventDataMap   map with the cache data type and the comma separated selected keys
     * @param originId
     * @param connectorKey   the key of the connector to synchronize
     * @param targetClusterId
     * @return TopicDataContainer with the operation status or exception info
     */
    @Override
    public TopicDataContainer buildResponseContainer(String eventType, Map eventDataMap, String originId, String connectorKey, String targetClusterId) {
        logger.trace(TracingConsts.PATH, "SynchronizeRemoteSelectedEntriesEventResponse.buildResponseContainer", "Enter method");
        // The superclass builds the container first; this method only adds one result entry to it,
        // either "OperationStatus" or "NavigationCacheException".
        TopicDataContainer responseDataContainer = super.buildResponseContainer(eventType, eventDataMap, originId, connectorKey, targetClusterId);

        String cacheDataTypeStr = (String) eventDataMap.get("CacheConnectorDataType");
        CacheConnectorDataType cacheDataType = CacheConnectorDataType.parseType(cacheDataTypeStr);

        String selectedKeysStr = (String) eventDataMap.get("selectedKeys");
        // Decodes the string produced by convertSelectedKeys(Vector) on the requesting side, for
        // example "a,b," becomes [a, b].
        Vector selectedKeys = convertSelectedKeys(selectedKeysStr);

        try {
            OperationStatus status = CacheAdministratorController.synchronizeLocalSelectedCacheEntries(connectorKey, cacheDataType, selectedKeys);
            // The return code travels as a decimal string, and getStatusOfRemoteSyncOperation
            // turns it back into a status with OperationStatus.parseOperationStatus.
            responseDataContainer.addTopicData("OperationStatus", Integer.toString(status.returnCode()));

        } catch (NavigationCacheException e) {
            logger.traceThrowableT(TracingConsts.ERROR, "SynchronizeRemoteSelectedEntriesEventResponse.buildResponseContainer", e, "Failed to synchronize selected entries on remote node");
            // Only the message crosses to the requesting node; the exception type and stack trace
            // stay in this node's trace, and the message is rebuilt into a new
            // NavigationCacheException at the reading side.
            responseDataContainer.addTopicData("NavigationCacheException", e.getMessage());
        }
        logger.trace(TracingConsts.PATH, "SynchronizeRemoteSelectedEntriesEventResponse.buildResponseContainer", "Exit method");
        return responseDataContainer;
    }

    /**
     * Every key is followed by a comma, so ["a", "b"] gives "a,b," and an empty vector gives "". A
     * key that itself contains a comma would be split into several keys when decoded.
     */
    public static String convertSelectedKeys(Vector selectedKeysVec){
        StringBuffer selectedKeysStr = new StringBuffer();
        Iterator selectedKeysIter = selectedKeysVec.iterator();
        while (selectedKeysIter.hasNext()){
            String key = (String) selectedKeysIter.next();
            selectedKeysStr.append(key + ",");
        }
        return  selectedKeysStr.toString();
    }

    public static Vector convertSelectedKeys(String selectedKeysStr){
        // StringTokenizer skips empty tokens, so the trailing comma and any doubled commas add no
        // empty keys; "a,,b," yields [a, b] and "" yields an empty vector.
        StringTokenizer tokenizer = new StringTokenizer(selectedKeysStr, ",");
        Vector selectedKeysVec = new Vector();
        while (tokenizer.hasMoreTokens()){
            String key = tokenizer.nextToken();
            selectedKeysVec.add(key);
        }
        return selectedKeysVec;
    }

    /**
     * get the status of the remote synchronize operation
     * interpret TopicDataContainer for relevant data after notification
     *
     * @return the OperationStatus parsed from the response, ClearOperationStatus.FINISHED_WITH_FAILURE by default
     */
    public OperationStatus getStatusOfRemoteSyncOperation() throws NavigationCacheException {

        logger.trace(TracingConsts.PATH, "SynchronizeRemoteSelectedEntriesEventResponse.getStatusOfRemoteSyncOperation", "Enter method");

        //default is FINISHED_WITH_FAILURE
        OperationStatus status = ClearOperationStatus.FINISHED_WITH_FAILURE;

        // If the inherited validity check fails, neither entry is read and the
        // FINISHED_WITH_FAILURE default is returned.
        if (isResponseContentValid()) {

            // The exception entry is checked before the status entry, so a recorded failure is
            // thrown even if a status were also present.
            TopicData exceptionMessageData = responseContainer.getTopicDataValue("NavigationCacheException");

            if (exceptionMessageData != null) {
                String navigationCacheExceptionMessage = exceptionMessageData.getTopicValue();

                logger.trace(TracingConsts.ERROR, "SynchronizeRemoteSelectedEntriesEventResponse.getStatusOfRemoteSyncOperation",
                             "NavigationCacheException was thrown while attempt to getStatusOfRemoteSyncOperation from nodeId {0}", originNodeId);
                throw new NavigationCacheException(navigationCacheExceptionMessage);
            }

            TopicData operationStatusData = responseContainer.getTopicDataValue("OperationStatus");
            // With no status entry and no exception entry, the default failure status is kept.
            if (operationStatusData != null) {
                String returnCodeStr = operationStatusData.getTopicValue();
                status = OperationStatus.parseOperationStatus(returnCodeStr);
            }
        } else {
            logger.trace(TracingConsts.ERROR, "SynchronizeRemoteSelectedEntriesEventResponse.getStatusOfRemoteSyncOperation", "error in SynchronizeRemoteSelectedEntriesEventResponse response container is not valid");
        }

        logger.trace(TracingConsts.PATH, "SynchronizeRemoteSelectedEntriesEventResponse.getStatusOfRemoteSyncOperation", "Exit method status {0}", status.toString());
        return status;
    }
}
