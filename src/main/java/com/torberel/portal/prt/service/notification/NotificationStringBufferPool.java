package com.torberel.portal.prt.service.notification;

import com.torberel.portal.prt.util.StringBufferPool;

/**
 * class serves as an intermediary between the notification service and the stringbuffer pool
 */
public class NotificationStringBufferPool
{
	/**
	 * Not assigned in this class. Every access goes through StringBufferPool by INSTANCE_NAME.
	 */
	private static StringBufferPool BUFFER_POOL;
	private static String INSTANCE_NAME = "com.sap.portal.runtime.pool.notification";
	public static int SIZE_POOL = 128;

	/**
	 * returns the instance of the stringbuffer pool
	 * @return an instance to the stringbuffer pool
	 */
	public static StringBufferPool getInstance()
	{
		// createInstance is called on every access, so callers get the pool registered under
		// INSTANCE_NAME, sized to SIZE_POOL.
		return StringBufferPool.createInstance(INSTANCE_NAME, NotificationStringBufferPool.SIZE_POOL, 0, NotificationStringBufferPool.SIZE_POOL);
	}

	/**
	 * deletes the instance of the stringbuffer pool
	 */
	public static void destroy()
	{
		// After this call, the next getInstance call creates a fresh pool under the same name.
		StringBufferPool.deleteInstance(INSTANCE_NAME);
	}
}
