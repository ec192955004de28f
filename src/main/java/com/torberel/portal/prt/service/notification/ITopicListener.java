package com.torberel.portal.prt.service.notification;

/**
 * Topic event listener interface
 */
public interface ITopicListener
{
	/**
	 * Receives and processes the topic information.
	 * 
	 * @param topicData the TopicDataContainer
	 */
	public void handleTopic(TopicDataContainer topicData);
}
