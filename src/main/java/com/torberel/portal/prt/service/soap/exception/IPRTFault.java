package com.torberel.portal.prt.service.soap.exception;

/**
 * 
 * Description: Defines a fault to be generated from an exception raised in the SOA Service 
 * 
 */

public interface IPRTFault
{
	
	/**
	 * For this exception set the title and the body of the message based on the request received
	 */
	public void updateFaultMessage();

}
