/*
 * Contract for a SOAP message carrying security parts: unmarshall takes a message and a security
 * manager and returns a SOAPMessage, and getters expose the authorization, encryption and
 * signature elements.
 */
package com.torberel.portal.prt.service.soap.security;

import com.torberel.portal.prt.service.soap.exception.SOAPServiceException;

import javax.xml.soap.SOAPMessage;

public interface IPRTSOAPSecuredMessage {
	public SOAPMessage unmarshall(SOAPMessage inSOAPMessage, ISOAPSecurityManager inSecurityManager) throws SOAPServiceException;
	public SOAPMessage getPRTSOAPSecurisedMessage();
	public IPRTSOAPAuthorization getAuthElement();
	public IPRTSOAPEncryptionData getEncryptElement();
	public IPRTSOAPSignature getSignElement();
}
