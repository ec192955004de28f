package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.service.IService;

/**
 * Component hook service for modes.
 */
public interface IModeHookService extends IComponentHook, IService
{
	/**
	 * reference key for this service
	 */
	public static final String KEY = "com.sap.portal.runtime.system.hooks.modehook";
}
