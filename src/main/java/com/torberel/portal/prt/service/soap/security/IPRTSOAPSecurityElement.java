/*
 * Contract for a security header element that writes itself into a SOAPElement of an envelope
 * through marshall, using the message context, and carries actor and mustUnderstand values as
 * strings.
 */
package com.torberel.portal.prt.service.soap.security;

import com.torberel.portal.prt.service.soap.ISOAPMessageContext;
import com.torberel.portal.prt.service.soap.exception.SOAPServiceException;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;

public interface IPRTSOAPSecurityElement {

	public void marshall(SOAPElement inSOAPElement,SOAPEnvelope env,ISOAPMessageContext inMessageContext) throws SOAPServiceException;
	
	public String getActor();
	public String getMustUnderstand(); 
	public void setActor(String inActor);
	public void setMustUnderstand(String inMustUnderstand);
}
