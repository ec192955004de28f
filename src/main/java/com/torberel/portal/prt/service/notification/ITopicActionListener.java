package com.torberel.portal.prt.service.notification;

/**
 * Topic action listener interface
 */
public interface ITopicActionListener
{
	/**
	 * Property key for an ID value. The code shown here does not use it itself.
	 */
	public static final String ID = "ID";
	/**
	 * Receives and processes the topic information. This is a synchron operation and therefore the caller blocks
	 * until this method returns a result.<br>
	 * Use the synchron method features of the notification service to use the return value.
	 * 
	 * @param topicData the TopicDataContainer
	 * @return the data received by this topic, the container needs to be completely filled because the 
	 * result will be <b>defragmented</b> and only raw data will be serialized into the stream.
	 */
	TopicDataContainer handleTopic(TopicDataContainer topicData);
}
