package com.torberel.portal.prt.service.soap.security;

import com.torberel.portal.prt.service.soap.ISOAPMessageContext;
import com.torberel.portal.prt.service.soap.exception.SOAPServiceException;
import com.torberel.portal.prt.service.soap.types.Base64;
import com.torberel.portal.prt.session.IUserContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPMessage;

/**
 * 
 * supporta la configurazione relativa alla sicurezza applicata in un messaggio
 * SOAP da parte del portale.
 */
public interface ISOAPSecurityManager {
	/**
	 * verifica se la richiesta è autorizzata.
	 * In situazioni di contesto non protetto
	 * (@link #getSecurityEnable}) si usa getSOAPMessageWithoutSecurity
	 * @param inRequest
	 */
	public boolean isAuthorizedRequest(HttpServletRequest inRequest) throws SOAPServiceException;
	/** 
	 * verifica se l' utente è autorizzato ad usare il servizio
	 */
	public boolean isAuthorizedUserForService(IUserContext userCxt,String inService) throws SOAPServiceException;
	/** 
	 * se false, il messaggio relativo alla richiesta non ha bisogno
	 * di estrarre parti di signature, certificato, ..etc; al contrario
	 * costruisce l' oggetto (@link #getSOAPMessageWithoutSecurity) e quindi viene
	 * applicato l' encrypting (@link #getEncryptDataEnable}) e/o la firma sul messaggio
	 * di risposta(@link #getSignatureEnable}) 
	 */
	public boolean getSecurityEnable();
	/** 
	 * indica se è abilitato il meccanismo di autorizzazione
	 */
	public boolean getAuthorizationEnable();
	/**
	 * Whether the response body is encrypted; relevant only when getSecurityEnable is true.
	 */
	public boolean getEncryptDataEnable();
	/**
	 * Whether the response is signed; relevant only when getSecurityEnable is true.
	 */
	public boolean getSignatureEnable();
	/** 
	 * mi permette di verificare la firma digitale inserita
	 * all'interno dell'header
	 */
	public boolean verifySign(Base64 inSignature) throws SOAPServiceException;
	/** 
	 * mi permette di verificare il certificato digitale inserito
	 * all'interno dell'header
	 */
	public boolean verifyCert(Base64 inSignature) throws SOAPServiceException;
	/**
	 * @param response
	 */
	public void securedResponse(HttpServletResponse response) throws SOAPServiceException;
	/**
	 * mi restituisce l' attributo relativo al value del campo
	 * DigestValue
	 */
	public Base64 getDigestValue();
	/**
	 * Certificate, signature and digest algorithm namespace that go into the security header.
	 */
	public Base64 getCertificate();
	public Base64 getSignature();
	public String getDigestMethodAlgorithmNamespace();
	/**
	 * Builds the message without extracting security parts; used when security is disabled.
	 */
	public SOAPMessage getSOAPMessageWithoutSecurity(SOAPMessage inMessage) throws SOAPServiceException;
	/**
	 * Actor and mustUnderstand values applied to the security header.
	 */
	public String getActor();
	public String getMustUnderstand();
	/**
	 * mi permette di costruire l' oggetto sicuro.
	 * @param message
	 */
	public SOAPMessage createSecuredSOAPMessage(SOAPMessage message,ISOAPMessageContext inMessageContext) throws SOAPServiceException;
}
