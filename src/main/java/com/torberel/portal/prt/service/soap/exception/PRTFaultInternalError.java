/*
 * Server-side fault for internal errors, using the server fault code and warning level. The four
 * constructors take either an Exception or any Throwable as the cause, with or without an explicit
 * message, and each ends by calling updateFaultMessage.
 */
package com.torberel.portal.prt.service.soap.exception;

import com.torberel.portal.prt.logger.Level;
import com.torberel.portal.prt.service.soap.ISOAPParamConstants;

public class PRTFaultInternalError extends PRTFault {
	/**
	 * Without an explicit message, the cause's getMessage becomes the fault string, so the cause
	 * must not be null.
	 */
	public PRTFaultInternalError(Object anOwner, Exception anException) {
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_SERVER, anException.getMessage(),
				anOwner != null ? anOwner.getClass().getName() : null, anOwner, anException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}

	public PRTFaultInternalError(Object anOwner, Throwable anException) {
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_SERVER, anException.getMessage(),
				anOwner != null ? anOwner.getClass().getName() : null, anOwner, anException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}
		
	public PRTFaultInternalError(String aMessage, Object anOwner, Exception anException) {
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_SERVER, aMessage,
				anOwner != null ? anOwner.getClass().getName() : null, anOwner, anException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}

	public PRTFaultInternalError(String aMessage, Object anOwner, Throwable anException) {
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_SERVER, aMessage,
				anOwner != null ? anOwner.getClass().getName() : null, anOwner, anException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}
	
	/**
	 * Empty, so nothing is added to the fault message after construction.
	 */
	public void updateFaultMessage() {
	}
}
