package com.torberel.portal.prt.service.soap.processor;

import com.torberel.portal.prt.service.IService;

/** 
 * 
 * verifica se un metodo di un web service è autorizzato.
 * 
 */

public interface IMethodsAuthorizedProcessor{
  
	/**
	 * Returns whether the named method may be invoked on the given service with the given
	 * parameter classes.
	 */
	public boolean isMethodAuthorized(String inMethodName,IService inService,String inMethod,Class[] inClassParam);
}
