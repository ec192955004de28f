package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.service.IService;

/**
 * Service for session invalidation.
 */
public interface ISessionInvalidatorService extends IService
{
	/**
	 * reference key for this service
	 */
	public static final String KEY = "com.sap.portal.runtime.system.hooks.sessioninvalidator";
}
