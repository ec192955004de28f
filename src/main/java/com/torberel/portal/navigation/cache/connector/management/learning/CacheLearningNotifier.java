/*
 * Keeps cache learning state changes (activate, deactivate, reset) in step across cluster nodes
 * through the portal notification service. The no-argument constructor reads this node's id and
 * subscribes an inner listener to the cache learning topic. notifyEvent publishes a container
 * tagged with that id as origin and with the event type; on receipt, the listener ignores its own
 * node's events and maps the others onto the ICacheLearning service. unsubscribe detaches the same
 * listener instance created in the constructor.
 */
package com.torberel.portal.navigation.cache.connector.management.learning;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.clusterinformation.IClusterInformation;
import com.torberel.portal.prt.service.notification.INotificationService;
import com.torberel.portal.prt.service.notification.ITopicListener;
import com.torberel.portal.prt.service.notification.TopicDataContainer;

public class CacheLearningNotifier {

    public static final String TOPIC_CACHE_LEARNING_EVENT = "com.sap.portals.navigation.cache.learning";
    public static final String ATT_EVENT_TYPE = "eventType";
    public static final String ATT_EVENT_ACTIVATE = "eventTypeActivate";
    public static final String ATT_EVENT_DEACTIVATE = "eventTypeDeactivate";
    public static final String ATT_EVENT_RESET = "eventTypeReset";
    public static final String ATT_ORIGIN = "origin";


    private String clusterId = null;
    private EventListener listener = null;

    private static Location logger = Location.getLocation(CacheLearningNotifier.class.getName());

    /**
     * Only logs its argument: it neither reads the node id nor subscribes, so clusterId and
     * listener stay null on instances built this way.
     */
    public CacheLearningNotifier(boolean subscribeAsListener) {

        logger.debugT("CacheLearningNotifier.constructor" + subscribeAsListener);
    }


    public CacheLearningNotifier() {
        logger.debugT("Start: CacheLearningNotifier.constructor");
        // The numeric node id is kept as a string because it is compared with the string origin
        // value carried in each event.
        clusterId = String.valueOf(((IClusterInformation) PortalRuntime.getRuntimeResources().getService("com.sap.portal.runtime.system.clusterinformation.clusterinformation")).getNodeId());
        logger.debugT("CacheLearningNotifier clusterID:" + clusterId);

        listener = new EventListener();
        // The subscription stays active until unsubscribe is called with this same listener
        // instance.
        getNotificationService().subscribe(TOPIC_CACHE_LEARNING_EVENT, listener);

        logger.debugT("End: CacheLearningNotifier.constructor");
    }

    /**
     * Any topic name is published, but the listener acts only on TOPIC_CACHE_LEARNING_EVENT;
     * events sent under another topic are logged and ignored on receipt.
     */
    public void notifyEvent(String topicName, String eventTypeId) {
        logger.debugT("Start: CacheLearningNotifier.notifyEvent, eventTypeId:" + eventTypeId);
        TopicDataContainer dataContainer = new TopicDataContainer(topicName);
        dataContainer.addTopicData(ATT_ORIGIN, clusterId);
        dataContainer.addTopicData(ATT_EVENT_TYPE, eventTypeId);

        INotificationService service = (INotificationService) PortalRuntime.getRuntimeResources().getService("com.sap.portal.runtime.system.notification.notification");
        service.publish(topicName, dataContainer);
        logger.debugT("End: CacheLearningNotifier.notifyEvent");
    }

    private INotificationService getNotificationService() {
        logger.debugT("CacheLearningNotifier.getNotificationService");
        return (INotificationService) PortalRuntime.getRuntimeResources().getService("com.sap.portal.runtime.system.notification.notification");
    }

    public void unsubscribe() {
        logger.debugT("CacheLearningNotifier.unsubscribe");
        // Uses the listener field, so it detaches only the subscription made by the no-argument
        // constructor of this instance.
        getNotificationService().unsubscribe(TOPIC_CACHE_LEARNING_EVENT, listener);
    }

    //Events Listener
    private class EventListener implements ITopicListener {

        //handle cache learning events
        public void handleTopic(TopicDataContainer dataContainer) {
            logger.debugT("Start: CacheLearningNotifier.EventListener.handleTopic");
            // Every exception from handling is caught and logged at debug level, so a failing
            // event never propagates back into the notification service.
            try {
                String topicName = dataContainer.getTopicName();

                if (TOPIC_CACHE_LEARNING_EVENT.compareTo(topicName) == 0) {
                    handleEventsOfCacheLearningServiceTopic(dataContainer);
                } else {
                    logger.debugT("CacheLearningNotifier.EventListener.handleTopic; unrecognized topic " + topicName);
                }

            } catch (Exception e) {
                logger.traceThrowableT(Severity.DEBUG, "CacheLearningNotifier.EventListener.handleTopic: "
                                                                                             + "Failed to handle topic for "
                                                                                             + "the following event:"
                                                                                             + dataContainer.getTopicDataValue(ATT_EVENT_TYPE).getTopicValue(), e);
            }
            logger.debugT("End: CacheLearningNotifier.EventListener.handleTopic");
        }

        private void handleEventsOfCacheLearningServiceTopic(TopicDataContainer dataContainer) throws Exception {
            logger.debugT("Start: CacheLearningNotifier.EventListener.handleEventsOfCacheLearningServiceTopic");
            String eventType = dataContainer.getTopicDataValue(ATT_EVENT_TYPE).getTopicValue();
            String originId = dataContainer.getTopicDataValue(ATT_ORIGIN).getTopicValue();

            //event came from another cluster node, update service accordingly
            if (!clusterId.equals(originId)) {
                ICacheLearning cacheLearningService = (ICacheLearning)PortalRuntime.getRuntimeResources().getService(ICacheLearning.KEY);
                // An event type matching none of the three constants falls through without any
                // action or log entry.
                if (eventType.equals(ATT_EVENT_ACTIVATE)) {
                    cacheLearningService.enableCacheLearning();
                } else if (eventType.equals(ATT_EVENT_DEACTIVATE)) {
                    cacheLearningService.disableCacheLearning();
                } else if (eventType.equals(ATT_EVENT_RESET)) {
                    cacheLearningService.resetCacheLearning();
                }

            }

            logger.debugT("End: CacheLearningNotifier.EventListener.handleEventsOfCacheLearningServiceTopic");
        }


    }
}
