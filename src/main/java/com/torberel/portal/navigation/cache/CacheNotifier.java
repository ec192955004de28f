/*
 * Broadcasts navigation-cache events across cluster nodes through the portal notification service,
 * and acts on the events that other nodes send. Senders use notifyEvent to publish without
 * waiting, or notifyEventAndWait to ask one target node for a response. Both tag each message with
 * this node's id as origin, the event type, the optional notifier group and the event data
 * flattened into a key=value string. Two inner listeners do the receiving: EventListener handles
 * asynchronous topics and EventActionListener answers synchronous ones. Each skips messages that
 * come from this node, are aimed at another node or belong to another notifier group. Listeners
 * must be registered through the constructor or the subscribe methods before events arrive, and
 * removed with the matching close method.
 */
package com.torberel.portal.navigation.cache;

import com.torberel.common.PPLogger;
import com.torberel.common.TracingConsts;
import com.torberel.portal.navigation.cache.connector.CacheAdministratorController;
import com.torberel.portal.navigation.cache.connector.management.CacheNotifierEventResponse;
import com.torberel.portal.navigation.cache.util.CacheNotifierEventResponseFactory;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.clusterinformation.IClusterInformation;
import com.torberel.portal.prt.service.notification.INotificationService;
import com.torberel.portal.prt.service.notification.ITopicActionListener;
import com.torberel.portal.prt.service.notification.ITopicListener;
import com.torberel.portal.prt.service.notification.TopicData;
import com.torberel.portal.prt.service.notification.TopicDataContainer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class CacheNotifier {

   /**
    * Event types handled on the navigation-service topic: a clear event rebuilds the cache, and a
    * configure event applies three comma-separated settings.
    */
   public static final String EVENT_TYPE_CLEAR_CACHE = "clearCache";
   public static final String EVENT_TYPE_CONFIGURE = "configureCache";
   /**
    * Topic that the one-argument constructor subscribes to and that close() unsubscribes from.
    */
   public static final String TOPIC_NAVIGATION_CACHE_EVENTS = "com.torberel.portal.navigation.cache";
   // The attribute keys for the cache notifier
   public static final String ATT_EVENT_TYPE = "eventType";
   public static final String ATT_DATA = "data";
   public static final String ATT_ORIGIN = "origin";
   /**
    * Carries the notifier group id; the connector handlers act only when it equals their own group
    * id.
    */
   public static final String ATT_EVENT_GROUP = "connectorkey";
   /**
    * Set only by notifyEventAndWait; the synchronous handler answers only when it equals the
    * receiving node's id.
    */
   public static final String ATT_TARGET = "targetId";
      
   /**
    * Connector topic; its events go to the cache administrator controller, but only for listeners
    * subscribed to it with subscribe(String).
    */
   public static final String TOPIC_NAVIGATION_CONNECTOR_CACHE_EVENTS = "com.torberel.portal.navigation.cache.connector.events";
   // EVENT_DATA_PAIR_DELIMITER - separate multiple name/value pairs that 
   //                             make up event data
   public static final String EVENT_DATA_PAIR_DELIMITER = "---";
   // EVENT_DATA_KEY_VALUE_DELIMITER - separate name and value for a single 
   //                                  event data 'name/value' pair
   public static final String EVENT_DATA_KEY_VALUE_DELIMITER = "=";
   
   /**
    * The group id is appended to this prefix to form the one synchronous topic that
    * EventActionListener answers.
    */
   public static final String 	TOPIC_NAVIGATION_CONNECTOR_CACHE_SYNCH_EVENTS_PREFIX = "com.torberel.portal.navigation.cache.connector.synchevents.";	
   
   private PPLogger mm_logger;   
   /**
    * This node's id as text; written as the origin on outgoing events and compared with the origin
    * and target of incoming ones.
    */
   private String mm_clusterId;
   private EventListener mm_listener;
   /**
    * Created only by the two-argument constructor.
    */
   private EventActionListener mm_actionListner;
   /**
    * Stays null with the one-argument constructor, so such an instance adds no group attribute and
    * never handles connector events, because their handlers require a matching group id.
    */
   private String mm_notifierGroupId =null;
	   

   /**
    * Looks up this node's id and subscribes to the navigation-service topic at once, so events can
    * arrive before the caller does anything else.
    */
   public CacheNotifier(PPLogger logger) {
      IClusterInformation clt =
      (IClusterInformation) PortalRuntime.getRuntimeResources().getService("com.sap.portal.runtime.system.clusterinformation.clusterinformation");
      this.mm_clusterId = String.valueOf(clt.getNodeId());
      this.mm_logger = logger;
      mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::CacheNotifier", "Constructor for clusterId:" + mm_clusterId);
      this.mm_listener = new EventListener();
      this.getNotificationService().subscribe(TOPIC_NAVIGATION_CACHE_EVENTS, this.mm_listener);      
   }

   /**
    * Unlike the other constructor, this one subscribes to nothing; callers choose topics with
    * subscribe and subscribeSynchronicTopic.
    */
   public CacheNotifier(PPLogger logger, String notifierGroupId) {
	      IClusterInformation clt =
	      (IClusterInformation) PortalRuntime.getRuntimeResources().getService("com.sap.portal.runtime.system.clusterinformation.clusterinformation");
	      this.mm_clusterId = String.valueOf(clt.getNodeId());
	      this.mm_logger = logger;
	      this.mm_listener = new EventListener();
	      this.mm_actionListner = new EventActionListener();
	      this.mm_notifierGroupId = notifierGroupId;
	      mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::CacheNotifier", "Constructor for clusterId {0} and notifierGroupId {1} ", mm_clusterId, mm_notifierGroupId);
	   }
   
   /**
    * Any topic name is accepted here, but the listener acts only on the two known topics and
    * traces any other as an error.
    */
   public void subscribe(String topicName) {
	      getNotificationService().subscribe(topicName, mm_listener);
   }
   
   /**
    * The action listener answers only the topic made of the synchronous-events prefix plus this
    * notifier's group id, so that is the name to pass.
    */
   public void subscribeSynchronicTopic(String topicName) {
	      getNotificationService().subscribe(topicName, mm_actionListner);
}

   /**
    * Removes only the navigation-service subscription; topics added through subscribe need
    * close(String).
    */
   public void close() {
      getNotificationService().unsubscribe(TOPIC_NAVIGATION_CACHE_EVENTS, mm_listener);
   }
   
   public void close(String topicName) {
	      getNotificationService().unsubscribe(topicName, mm_listener);
   }
   
   public void closeSynchronicTopic(String topicName) {
	      getNotificationService().unsubscribe(topicName, mm_actionListner);
}

   
   
   /**
    * Publishes without waiting, and handlers on this same node drop the event by its origin id.
    * When eventDataMap is null no data attribute is sent, and connector receivers get a null map.
    */
   public void notifyEvent(String topicName, String eventTypeId, Map eventDataMap) {
	   TopicDataContainer dataContainer = new TopicDataContainer(topicName);
	   dataContainer.addTopicData(ATT_ORIGIN,this.mm_clusterId);
	   dataContainer.addTopicData(ATT_EVENT_TYPE, eventTypeId);
	   if (mm_notifierGroupId!=null)
		   dataContainer.addTopicData(ATT_EVENT_GROUP, mm_notifierGroupId);
	   this.mm_logger.trace(TracingConsts.DEBUG,"CacheNotifier::notifyEvent","About to notify on event type {0} for topic {1} , cluster node triggers the event is {2} for notifier group {3} ",eventTypeId,topicName,mm_clusterId,mm_notifierGroupId);
	   if (eventDataMap!=null){
		   String eventData= this.convertEventData(eventDataMap);
		   this.mm_logger.trace(TracingConsts.DEBUG,"CacheNotifier::notifyEvent","The event data is {0} ", eventData);
		   dataContainer.addTopicData(ATT_DATA, eventData);
	   }
	   INotificationService ns = (INotificationService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.runtime.system.notification.notification");
	   ns.publish(topicName, dataContainer);
   }
   
   /**
    * Sends the event to the single node whose id is targetNodeId and blocks until the notification
    * service returns that node's response container. targetNodeId must be a decimal node id: it is
    * parsed with Integer.parseInt, which throws NumberFormatException otherwise, and the receiver
    * compares it as text with its own id.
    */
   public CacheNotifierEventResponse notifyEventAndWait(String targetNodeId,String topicName, String eventTypeId, Map eventDataMap) {
	   TopicDataContainer dataContainer = new TopicDataContainer(topicName);
	   dataContainer.addTopicData(ATT_ORIGIN,this.mm_clusterId);
	   dataContainer.addTopicData(ATT_EVENT_TYPE, eventTypeId);
	   dataContainer.addTopicData(ATT_TARGET, targetNodeId);
	   if (mm_notifierGroupId!=null)
		   dataContainer.addTopicData(ATT_EVENT_GROUP, mm_notifierGroupId);
	   if (eventDataMap!=null){
		   String eventData= this.convertEventData(eventDataMap);
		   this.mm_logger.trace(TracingConsts.DEBUG,"CacheNotifier::notifyEventAndWait","The event data is {0} ", eventData);
		   dataContainer.addTopicData(ATT_DATA, eventData);
	   }
	   mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::notifyEventAndWait", "About to notifyEventAndWait eventType{0} node raised event {1} to target node {2} , notifier group {3}", eventTypeId,mm_clusterId, targetNodeId, mm_notifierGroupId);
	   INotificationService ns = (INotificationService)PortalRuntime.getRuntimeResources().getService("com.sap.portal.runtime.system.notification.notification");
	   TopicDataContainer responseContainer = null;
	   responseContainer = ns.publishAndWait(Integer.parseInt(targetNodeId), topicName, dataContainer);
	   // The factory picks the response class by event type, the same way the receiver picks the
	   // class that builds its reply, so both sides agree on the container layout.
	   CacheNotifierEventResponse response = CacheNotifierEventResponseFactory.createEventResponse(eventTypeId);
	   response.initResponseContainer(responseContainer);
	   return response;
}

 /**
  * Flattens the map into key=value pairs, each followed by the pair delimiter including the last;
  * for example {a=1, b=2} gives a=1---b=2---, in the map's key iteration order. Keys and values
  * are cast to String, and a null value becomes the text null, which decodes back as that string.
  */
 private String convertEventData(Map eventDataMap){
 	StringBuffer eventDataStr = new StringBuffer();
 	Iterator eventDataKeyIter = eventDataMap.keySet().iterator();
 	while(eventDataKeyIter.hasNext()){
 		String dataKey = (String)eventDataKeyIter.next();
 		String dataValue = (String)eventDataMap.get(dataKey);
 		String dataPair = dataKey + EVENT_DATA_KEY_VALUE_DELIMITER + dataValue; 	
 		eventDataStr.append(dataPair + EVENT_DATA_PAIR_DELIMITER);
 	}
 	
 	return eventDataStr.toString();
 	
 }

 /**
  * Inverse of the method above. Pairs are split at each "---" and a pair at its first '=', so a
  * value may itself contain '-' or '='. A pair with no key or no value is dropped. A null string
  * gives an empty map.
  */
 private Map convertEventData(String eventDataStr){
	 Map eventDataMap = new HashMap();
	 if (eventDataStr!=null){
	 	int pairStart = 0;
	 	while(pairStart < eventDataStr.length()){
	 		// For a=1---b=2--- the first search finds 3 and gives pair a=1 with the next start at
	 		// 6; the second finds 9 and gives b=2 with start 12, equal to the length, so the
	 		// trailing delimiter adds no empty pair.
	 		int pairEnd = eventDataStr.indexOf(EVENT_DATA_PAIR_DELIMITER, pairStart);
	 		if (pairEnd < 0){
	 			pairEnd = eventDataStr.length();
	 		}
	 		String dataPair = eventDataStr.substring(pairStart, pairEnd);
	 		pairStart = pairEnd + EVENT_DATA_PAIR_DELIMITER.length();
	 		if (dataPair!=null){
	 			int keyEnd = dataPair.indexOf(EVENT_DATA_KEY_VALUE_DELIMITER);
	 			if (keyEnd > 0){
	 				String key = dataPair.substring(0, keyEnd);
	 				if (keyEnd + EVENT_DATA_KEY_VALUE_DELIMITER.length() < dataPair.length()){
	 					String value = dataPair.substring(keyEnd + EVENT_DATA_KEY_VALUE_DELIMITER.length());
	 					if (key!=null&&value!=null){
	 						eventDataMap.put(key, value);
	 					}
	 				}
	 			}
	 		}
	 	}
	 }
	 
	 return eventDataMap;
	 
 	
 }
/**
 * Looked up from the runtime on every call rather than held in a field.
 */
private INotificationService getNotificationService() {
      return (INotificationService) PortalRuntime.getRuntimeResources().getService("com.sap.portal.runtime.system.notification.notification");
   }

   
   
   /**
    * Routes asynchronous notifications by topic name. Every exception, including one from a
    * missing attribute or malformed data, is caught and traced here, so it never reaches the
    * notification service.
    */
   private class EventListener implements ITopicListener {
      public void handleTopic(TopicDataContainer dataContainer) {
         mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::EventListener::handleTopic", "Handling event.");
         try {
        	 String topicName = dataContainer.getTopicName();
        	   if (TOPIC_NAVIGATION_CONNECTOR_CACHE_EVENTS.compareTo(topicName) == 0) {
        		   handleEventsOfCacheConnectorTopic(dataContainer);
        	   }
        	   else if (TOPIC_NAVIGATION_CACHE_EVENTS.compareTo(topicName) == 0) {
        		   handleEventsOfCacheNavigationServiceTopic(dataContainer);
        	   }
        	   else{
        		   mm_logger.trace(TracingConsts.ERROR, "CacheNotifier::EventListener::handleTopic", "unknown topic name to handle, ignore cache event");
        	   }
         }
         catch (Exception e) {
            mm_logger.traceThrowableT(TracingConsts.DEBUG, "CacheNotifier::EventListener::handleTopic", e);
         }
      }
      
      /**
       * Acts only on events from other nodes. The origin and event-type attributes are read
       * without null checks, so a message that lacks them throws and ends in handleTopic's catch.
       */
      private void handleEventsOfCacheNavigationServiceTopic(TopicDataContainer dataContainer) throws  Exception {
          String originId = dataContainer.getTopicDataValue(ATT_ORIGIN).getTopicValue();
          mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleTopic", "originId:" + originId + ", current Id:" + mm_clusterId);
          if (!mm_clusterId.equals(originId)) {
             // ignore our own event
             String eventType = dataContainer.getTopicDataValue(ATT_EVENT_TYPE).getTopicValue();
             mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleTopic", "eventType:" + eventType);
             // If there is no event type, then we can just ignore it
             if (eventType == null) {
                return;
             }
             else if (eventType.equals(EVENT_TYPE_CONFIGURE)) {
                mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleTopic", "Configuring the navigation cache node");
                String data = dataContainer.getTopicDataValue(ATT_DATA).getTopicValue();
                Properties props = new Properties();
                // Data must hold at least three comma-separated tokens in the order enable, size,
                // lifetime, for example true,100,3600. With fewer, nextToken throws and nothing is
                // applied; extra tokens are ignored.
                StringTokenizer st = new StringTokenizer(data, ",");
                props.setProperty(ICacheNavigationService.CACHE_PROPERTY_ENABLE, st.nextToken());
                props.setProperty(ICacheNavigationService.CACHE_PROPERTY_SIZE, st.nextToken());
                props.setProperty(ICacheNavigationService.CACHE_PROPERTY_LIFE_TIME, st.nextToken());
                ICacheNavigationService cachedNavigationService = (ICacheNavigationService) PortalRuntime.getRuntimeResources().getService(ICacheNavigationService.KEY);
                mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleTopic", "properties:" + props);
                cachedNavigationService.setConfigurationProperties(props);
             }
             else if (eventType.equals(EVENT_TYPE_CLEAR_CACHE)) {
                mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleTopic", "clearing the cache.");
                CacheHandler.getInstance().recreate();
             }
          }      
      }
      
      /**
       * Unlike the navigation-service handler, this one still processes a message with no origin
       * and skips only one carrying this node's own id. It then needs a group attribute equal to
       * this notifier's group id before it passes the event type and decoded data to the cache
       * administrator controller.
       */
      private void handleEventsOfCacheConnectorTopic(TopicDataContainer dataContainer){
   	   mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleEventsOfCacheConnectorTopic", "current cluster node {0} ", mm_clusterId);
    	   String originId = null;
    	   TopicData originData = dataContainer.getTopicDataValue(ATT_ORIGIN);
    	   if (originData!=null){
    		   originId = originData.getTopicValue();
    		   mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleEventsOfCacheConnectorTopic", "origin cluster node {0} ", originId);
    	   }
    	   
    	  // ignore our own event notification
		   if ((originId==null)||(mm_clusterId.compareTo(originId)!=0)){
			   TopicData notifierGroupId = dataContainer.getTopicDataValue(ATT_EVENT_GROUP);
			   if (notifierGroupId!=null){
				   String connectorKey = notifierGroupId.getTopicValue();
				   mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleEventsOfCacheConnectorTopic", "current notifier id {0} notified connector is {1} " , mm_notifierGroupId,connectorKey );
				   if (mm_notifierGroupId!=null&&(mm_notifierGroupId.compareTo(connectorKey)==0)){
					   // The event-type attribute itself must exist, or the resulting exception is
					   // caught in handleTopic.
					   String eventType =dataContainer.getTopicDataValue(ATT_EVENT_TYPE).getTopicValue();
					   Map eventDataMap = null;
					   TopicData eventTopicData = dataContainer.getTopicDataValue(ATT_DATA);
					   if (eventTopicData!=null){
						   String eventData = eventTopicData.getTopicValue();
						   // When there is no data attribute, the map stays null rather than
						   // empty.
						   eventDataMap = convertEventData(eventData);
					   }
					   mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleEventsOfCacheConnectorTopic", "eventType:" + eventType);
					   if (eventType != null){
						   CacheAdministratorController.handleConnectorCacheEvent(connectorKey,eventType,eventDataMap);
					   }

				   }

			   }
		   }
    	   
      }
            
   }

   		/**
   		 * Answers synchronous publishAndWait requests: the container returned here becomes the
   		 * caller's response. Null is returned for an unexpected topic or after any caught
   		 * exception.
   		 */
   		private class EventActionListener implements ITopicActionListener {
			public TopicDataContainer handleTopic(TopicDataContainer topicDataContainer) {
		         mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::EventActionListener::handleTopic", "Handling event.");
		         TopicDataContainer returnedDataContainer=null;
		         try {
		        	 String topicName = topicDataContainer.getTopicName();
		        	   String topicNameForSynchronizeMessages = TOPIC_NAVIGATION_CONNECTOR_CACHE_SYNCH_EVENTS_PREFIX + mm_notifierGroupId;
		        	   if (topicNameForSynchronizeMessages.compareTo(topicName) == 0) {
		        		   returnedDataContainer = handleSynchEventsOfCacheConnectorTopic(topicDataContainer);
		        	   }
		        	   else{
		        		   mm_logger.trace(TracingConsts.ERROR, "CacheNotifier::EventActionListener::handleTopic", "unknown topic name to handle, ignore cache event");
		        		   returnedDataContainer=null;
		        	   }
		         }
		         catch (Exception e) {
		            mm_logger.traceThrowableT(TracingConsts.DEBUG, "CacheNotifier::EventActionListener::handleTopic", e);
		         }
		         
		         return (returnedDataContainer);
		      }
		      
		      /**
		       * Builds a reply only when this node is the target, the group attribute matches this
		       * notifier's group id and an event type is present; otherwise it returns null.
		       * Origin and target are read unchecked, so a missing one throws and handleTopic
		       * returns null. The origin is not compared with this node.
		       */
		      private TopicDataContainer handleSynchEventsOfCacheConnectorTopic(TopicDataContainer dataContainer){
			   TopicDataContainer responseDataContainer =null;
		    	   String originId = dataContainer.getTopicDataValue(ATT_ORIGIN).getTopicValue();
		    	   String targetId = dataContainer.getTopicDataValue(ATT_TARGET).getTopicValue();
		    	   mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleSynchEventsOfCacheConnectorTopic", "current cluster node {0} event original node {1} target node {2}", mm_clusterId,originId,targetId);
		    	   if (mm_clusterId.compareTo(targetId)==0){
		    		   TopicData notifierGroupId = dataContainer.getTopicDataValue(ATT_EVENT_GROUP);
		    		   if (notifierGroupId!=null){
		    			   String connectorKey = notifierGroupId.getTopicValue();
		    			   mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleSynchEventsOfCacheConnectorTopic", "current notifier id {0} notified connector is {1} " , mm_notifierGroupId,connectorKey );
		    			   if (mm_notifierGroupId!=null&&(mm_notifierGroupId.compareTo(connectorKey)==0)){
							   String eventType =dataContainer.getTopicDataValue(ATT_EVENT_TYPE).getTopicValue();
							   Map eventDataMap = null;
							   TopicData eventTopicData = dataContainer.getTopicDataValue(ATT_DATA);
							   if (eventTopicData!=null){
								   String eventData = eventTopicData.getTopicValue();
								   eventDataMap = convertEventData(eventData);
							   }
							   
							   if (eventType != null){
								   CacheNotifierEventResponse eventResponse = CacheNotifierEventResponseFactory.createEventResponse(eventType);
								   // The response class chosen by event type builds the reply from
								   // the decoded data plus the target, connector and origin ids;
								   // the sender then initialises the same response class from that
								   // reply.
								   responseDataContainer = eventResponse.buildResponseContainer(eventType, eventDataMap, targetId, connectorKey, originId);
								   mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleSynchEventsOfCacheConnectorTopic", "Finished building response with CacheNotifierEventResponse of type {0} for eventType {1} on clusterNode {2}  " , eventResponse.toString(), eventType,mm_clusterId);
							   }
							   else{
								   mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleSynchEventsOfCacheConnectorTopic", "Received null event type on cluster node {0} -> no valid response container will be retrieved" , mm_clusterId);
							   }
						   }
		    			   
		    		   }
		    	   }
		    	   else{
				   mm_logger.trace(TracingConsts.DEBUG, "CacheNotifier::handleSynchEventsOfCacheConnectorTopic", "The current node id {0} is not the requested target id {1} ", mm_clusterId,targetId );
		    	   }

		    	   return responseDataContainer;
		      }
		            
		   }
}
