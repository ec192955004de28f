package com.torberel.portal.prt.service.notification;

import com.torberel.portal.prt.service.IService;

/**
 * NotificationService interface. The NotificationService helps to communicate between applications running in
 * different containers and servers.
 */
public interface INotificationService extends IService
{
	/**
	 * Key under which this service is registered and looked up.
	 */
	public static final String KEY = "com.sap.portal.runtime.system.notification.notification";

	/**
	 * Subscribes a listener to the topic. After subscription, the <code>handleTopic</code> method on
	 * the <code>ITopicListener</code> is called whenever a topic on the specified topic is published
	 * locally or clusterwide.
	 * 
	 * @param topicName the topic name to subscribe to. If a trailing wildcard (*) is used all events
	 * based on this topic base name are delivered to the listener. <br />
	 * Example: "TargetTopic*" will forward all topic events based on this base name.
	 * @param listener the listener to be added to the subscribers list for this topic
	 * 
	 * @see com.torberel.portal.prt.service.notification.ITopicListener
	 */
	public void subscribe(String topicName, ITopicListener listener);
	
	/**
	 * Subscribes an action listener to the topic. After subscription, the <code>handleTopic</code> method on
	 * the <code>ITopicActionListener</code> is called whenever a topic on the specified topic is broadcasted or
	 * published from a remote published location (action listener can not be triggered locally) within the
	 * cluster.
	 * 
	 * @param topicName the topic name to subscribe to. If a trailing wildcard (*) is used all events
	 * based on this topic base name are delivered to the actionlistener. <br />
	 * Example: "TargetTopic*" will forward all topic events based on this base name.
	 * @param actionListener the actionlistener to be added to the subscribers list for this topic
	 * 
	 * @see com.torberel.portal.prt.service.notification.ITopicActionListener
	 */
	public void subscribe(String topicName, ITopicActionListener actionListener);
	
	/**
	 * Unsubscribes the listener from the topic.
	 * 
	 * @param topicName the topic name to unsubscribe from. If a trailing wildcard (*) is used all events
	 * based on this topic base name are delivered to the listener. <br />
	 * Example: "TargetTopic*" will forward all topic events based on this base name.
	 * @param listener the listener to be removed from the subscribers list for this topic
	 * 
	 * @see com.torberel.portal.prt.service.notification.ITopicListener
	 */
	public void unsubscribe(String topicName, ITopicListener listener);
	
	/**
	 * Unsubscribes the action listener from the topic.
	 * 
	 * @param topicName the topic name to unsubscribe from. If a trailing wildcard (*) is used all events
	 * based on this topic base name are delivered to the listener. <br />
	 * Example: "TargetTopic*" will forward all topic events based on this base name.
	 * @param actionListener the action listener to be removed from the subscribers list for this topic
	 * 
	 * @see com.torberel.portal.prt.service.notification.ITopicActionListener
	 */
	public void unsubscribe(String topicName, ITopicActionListener actionListener);
	
	/**
	 * Publishes an asynchronous Topic with no return value
	 * coming from the listener.
	 *
	 * @param topic the topic
	 * @param data the container with the topic data
	 */
	public void publish(String topic, TopicDataContainer data);

	/**
	 * Publishes a synchron Topic and waits for a return value
	 * from the listener. All listeners that listened to the given topic name will receive the data.
	 * <br>NOTICE: The method blocks until the specified timeout time or until a listener returns a result 
	 * (no matter if it was a success or not).
	 * If there are more than one listener registered for this topic only the first reply will be returned. 
	 * To broadcast a topic to all listeners use the broadcastAndWait method instead.
	 *
	 * @param timeout - max waiting time for a return value (in ms). There is no limitation, if timeout was set
	 * to 0.
	 * @param topic - the topic.
	 * @param data - the container with the topic data.
	 * @return the container with the result data.
	 */
	public TopicDataContainer publishAndWait(int timeout, String topic, TopicDataContainer data);

	/**
	 * Broadcasts a synchron Topic and waits for a return value
	 * from the listener. The data is provided to every entry in the topic 
	 * and all replies are gathered and returned as a list.
	 * Therefore the method blocks until all registered listeners returned their results.
	 *
	 * @param topic - the topic.
	 * @param data - the container with the topic data.
	 * @return the container with the result data.
	 * @see publishAndWait
	 */
	public TopicDataContainer[] broadcastAndWait(String topic, TopicDataContainer data);

}
