package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.service.IService;

/**
 * node hook is used for security mechanisms.
 */
public interface ISecurityHookService extends IService, INodeHook
{
	/**
	 * reference key for this service
	 */
	public static final String KEY = "com.sap.portal.runtime.system.hooks.securityhook";
}
