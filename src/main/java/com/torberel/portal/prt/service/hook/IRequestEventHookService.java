/*
 * Combines the service contract with the event hook contract, and gives the reference key string
 * for it.
 */
package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.service.IService;

public interface IRequestEventHookService extends IService, IEventHook
{
	/**
	 * reference key for this service
	 */
	public static final String KEY = "com.sap.portal.runtime.system.hooks.request_event_hook";
}
