package com.torberel.portal.prt.service.soap.security;

import com.torberel.portal.prt.service.soap.types.Base64;

public interface IPRTSOAPSignature {
	
	/**
	 * restituisce il valore di signature nell' element
	 * signature dell' header di SOAP
	 */
	public Base64 getSignatureValue();
	/**
	 * Identifier of the signature element.
	 */
	public String getId();
	public IPRTSOAPSignedInfo getSignedInfo();
}
