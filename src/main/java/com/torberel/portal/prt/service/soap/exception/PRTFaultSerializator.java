/*
 * Fault for serialization failures, carrying the receiver fault code and warning level;
 * updateFaultMessage adds nothing to the message.
 */
package com.torberel.portal.prt.service.soap.exception;

import com.torberel.portal.prt.logger.Level;
import com.torberel.portal.prt.service.soap.ISOAPParamConstants;

import java.io.ByteArrayOutputStream;

public class PRTFaultSerializator extends PRTFault {

	/**
	 * anException must not be null; its message becomes the fault string.
	 */
	public PRTFaultSerializator(Object anOwner, Exception anException) {
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_RECEIVER, anException.getMessage(),
				anOwner != null ? anOwner.getClass().getName() : null, anOwner, anException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}

	public PRTFaultSerializator(String aMessage, Object anOwner, Exception anException) {
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_RECEIVER, aMessage,
				anOwner != null ? anOwner.getClass().getName() : null, anOwner, anException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}
	/**
	 * @param aMessage
	 * @param anOwner
	 * @param streamException
	 */
	public PRTFaultSerializator(String aMessage, Object anOwner, ByteArrayOutputStream streamException) {
		// This overload hands the stream to the base class in the cause position, instead of an
		// exception.
		super(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_RECEIVER, aMessage,
				anOwner != null ? anOwner.getClass().getName() : null, anOwner,
				streamException);
		mm_levelError = Level.WARNING;
		updateFaultMessage();
	}
	
	public void updateFaultMessage() {
	}
}
