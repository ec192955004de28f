/*
 * Declares a proxy that invokes a service given only a target namespace and an
 * XMLAttributeHandler.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.util.XMLAttributeHandler;

public interface IPRTSOAPProxy {
	Object invokeMethod(String targetNamespace, XMLAttributeHandler xmlAttrHandler);
}
