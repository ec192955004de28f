/*
 * Turns a cluster event type identifier into a new response object. createEventResponse parses the
 * identifier with ConnectorCacheClusterEvents.parseType and compares the result with three known
 * event constants in turn. It creates the matching specialised subclass, or the base
 * CacheNotifierEventResponse when nothing matches. Each call builds a fresh instance, and the only
 * shared state is the static logger.
 */
package com.torberel.portal.navigation.cache.util;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.navigation.cache.connector.management.CacheNotifierEventResponse;
import com.torberel.portal.navigation.cache.connector.management.ClearRemoteSelectedEntriesEventResponse;
import com.torberel.portal.navigation.cache.connector.management.ConnectorCacheClusterEvents;
import com.torberel.portal.navigation.cache.connector.management.GetRemoteCacheContentEventResponse;
import com.torberel.portal.navigation.cache.connector.management.SynchronizeRemoteSelectedEntriesEventResponse;

/**
 * Instantiate the proper sub-class of CacheNotifierEventResponse for an event of 
 * interest.
 *
 */
public class CacheNotifierEventResponseFactory {
	
	/** Logger */
    private static PPLogger logger = new PPLogger("/Server","com.sap.portal.navigation.cache");
    
	/**
	 * Creates the proper sub-class of CacheNotifierEventResponse for an event of 
     * interest.
	 * 
     * @param eventTypeId
     *            The unique identifier of the event.
     * 
	 * @return The proper sub-class of CacheNotifierEventResponse for an event of interest.
	 */
	public static CacheNotifierEventResponse createEventResponse(String eventTypeId) {
		logger.trace(TracingConsts.PATH,"CacheNotifierEventResponseFactory.createEventResponsenit","Enter method eventTypeId {0}", eventTypeId);
		
		// This null is only a starting value: every branch below assigns an instance before the
		// return.
		CacheNotifierEventResponse eventResponse = null;
		ConnectorCacheClusterEvents eventType = ConnectorCacheClusterEvents.parseType(eventTypeId);
		// The checks run in order and the first match wins. For example, an identifier that parses
		// to CLEAR_SELECTED_ENTRIES fails this test and produces a
		// ClearRemoteSelectedEntriesEventResponse. The constant sits on the left of equals, so
		// matching depends on that type's equals.
		if (ConnectorCacheClusterEvents.GET_REMOTE_CACHE_CONTENT.equals(eventType)) {
			logger.trace(TracingConsts.DEBUG,"CacheNotifierEventResponseFactory.createEventResponse","create instance of GetRemoteCacheContentEventResponse for eventType {0}", eventTypeId);
			eventResponse = new GetRemoteCacheContentEventResponse();
		}
		else if (ConnectorCacheClusterEvents.CLEAR_SELECTED_ENTRIES.equals(eventType)) {
			logger.trace(TracingConsts.DEBUG,"CacheNotifierEventResponseFactory.createEventResponse","create instance of ClearRemoteSelectedEntriesEventResponse for eventType {0}", eventTypeId);
			eventResponse = new ClearRemoteSelectedEntriesEventResponse();
		}
		else if (ConnectorCacheClusterEvents.SYNCHRONIZE_SELECTED_ENTRIES.equals(eventType)) {
			logger.trace(TracingConsts.DEBUG,"CacheNotifierEventResponseFactory.createEventResponse","create instance of SynchronizeRemoteSelectedEntriesEventResponse for eventType {0}", eventTypeId);
			eventResponse = new SynchronizeRemoteSelectedEntriesEventResponse();
		}
		else { //if events are not specific
			// Any identifier that does not parse to one of the three constants gets the plain base
			// response. A new event type needs its own branch above to get a specialised subclass.
			logger.trace(TracingConsts.DEBUG,"CacheNotifierEventResponseFactory.createEventResponse","create instance of CacheNotifierEventResponse for eventType {0}", eventTypeId);
			eventResponse = new CacheNotifierEventResponse();
		}
		logger.trace(TracingConsts.PATH,"CacheNotifierEventResponseFactory.createEventResponse","Exit method");
		// The result is never null, because all four branches assign a newly created object.
		return eventResponse;
	}
}
