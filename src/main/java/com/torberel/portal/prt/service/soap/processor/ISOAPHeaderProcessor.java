package com.torberel.portal.prt.service.soap.processor;

import com.torberel.portal.prt.service.soap.element.IPRTSOAPHeader;

/**
 * permette l' elaborazione di una parte di un SOAPHeader 
 */
public interface ISOAPHeaderProcessor {

	/**
	 * Permette di ottenere il namespace di riferimento del processor 
	 *
	 */
	public String getNamespace();
	
	/**
	 * 
	 * @param inHeader porzione di SOAPHeader da processare
	 * @return restituisce la porzione elaborata
	 */
	public IPRTSOAPHeader processHeader(IPRTSOAPHeader inHeader);

}
