package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.service.IService;

/**
 * Event hook service for cache invalidation.
 */
public interface ICacheInvalidatorHookService extends IService, IEventHook
{
	/**
	 * reference key for this service
	 */
	public static final String KEY = "com.sap.portal.runtime.system.hooks.cacheinvalidator_hook";
}
