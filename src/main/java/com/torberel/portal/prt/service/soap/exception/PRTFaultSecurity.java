/*
 * Security fault carrying the security fault code and warning level; updateFaultMessage is empty,
 * so nothing is added to the message.
 */
package com.torberel.portal.prt.service.soap.exception;

import com.torberel.portal.prt.logger.Level;
import com.torberel.portal.prt.service.soap.ISOAPParamConstants;

public class PRTFaultSecurity extends PRTFault {
	/**
	 * anException must not be null, since its message becomes the fault string.
	 */
	public PRTFaultSecurity(Object anOwner, Exception anException) {
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_SECURITY, anException.getMessage(), anOwner != null ? anOwner
				.getClass().getName() : null, anOwner, anException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}

	public PRTFaultSecurity(String aMessage, Object anOwner, Exception anException) {
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_SECURITY, aMessage, anOwner != null ? anOwner.getClass().getName()
				: null, anOwner, anException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}

	public void updateFaultMessage() {
	}
}
