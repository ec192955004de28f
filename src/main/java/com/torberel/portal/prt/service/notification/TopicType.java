package com.torberel.portal.prt.service.notification;

import com.torberel.portal.prt.util.Stringable;

/**
 * The available types for topic data. Should be String in most cases.
 */
public class TopicType extends Stringable
{
	public TopicType(String type)
	{
		// The string given here is what TopicDataContainer writes as the type name, for example
		// "int" in a={int=5}.
		super(type);
	}
}
