package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.service.IService;

/**
 * Test hook for response hooks test cases
 */
public interface ITestHookService extends IService, IResponseHook
{

	/**
	* The service key for hooks with parameter ITestHookService
	*/
	public static final String KEY = "com.sap.portal.runtime.system.hooks.testresponsehook";
}
