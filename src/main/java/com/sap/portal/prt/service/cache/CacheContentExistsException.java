/*
 * Checked exception that carries only a message; IPRTCacheService.addCacheContent declares it.
 */
package com.sap.portal.prt.service.cache;

public class CacheContentExistsException extends Exception 
{
 
	public CacheContentExistsException(String msg) 
	{
		super(msg);
	}

}
