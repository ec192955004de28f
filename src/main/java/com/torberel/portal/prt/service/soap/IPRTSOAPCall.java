/*
 * Declares a client-side SOAP call that invokes a method by name and target namespace, with
 * parameters carried by an XMLAttributeHandler, after which the response message and cookies can
 * be read.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.element.IPRTSOAPMessage;
import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;
import com.torberel.portal.prt.session.IUserContext;

public interface IPRTSOAPCall {
	Object invokeMethod(String targetNamespace, XMLAttributeHandler xmlAttrHandler, String methodName);
	Object invokeMethod(String targetNamespace, XMLAttributeHandler xmlAttrHandler, String methodName, IUserContext usercontext, String serviceID);
	void addCookie(Object cookie);
	IPRTSOAPMessage getMessageResponse();
	/**
	 * Cookies are typed as Object, so the interface fixes no cookie class.
	 */
	Object[] getCookiesContainInResponse();
	void clearCookies();
	Object[] getCookiesContainInRequest();
}
