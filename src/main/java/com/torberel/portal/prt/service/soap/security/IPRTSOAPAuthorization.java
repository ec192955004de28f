package com.torberel.portal.prt.service.soap.security;

import com.torberel.portal.prt.service.soap.types.Base64;

/**
 * Carries the signing certificate found in, or to be written into, the security header.
 */
public interface IPRTSOAPAuthorization{
	
	/** mi restituisce il certificato di firma inserito nell' header
     *  security di un messaggio soap.
	 */
	public Base64 getCertificate();
	
	/** mi permette di settare il certificato di firma digitale
	 *  da inserire in un header security di un messaggio soap.
	 */
	public void setCertificate(Base64 inCertificate);
	
}
