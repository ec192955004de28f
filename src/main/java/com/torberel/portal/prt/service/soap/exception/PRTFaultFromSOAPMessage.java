/*
 * Fault built from an existing SOAP message; its updateFaultMessage adds no content.
 */
package com.torberel.portal.prt.service.soap.exception;

import javax.xml.soap.SOAPMessage;

public class PRTFaultFromSOAPMessage extends PRTFault {

	public PRTFaultFromSOAPMessage(SOAPMessage soapMsg) {
		super(soapMsg);
	}

	@Override
	public void updateFaultMessage() {

	}

}
