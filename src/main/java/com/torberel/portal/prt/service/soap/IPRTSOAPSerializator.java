/*
 * Declares two ways to build a javax.xml.soap SOAPMessage from a caller-supplied MessageFactory:
 * one from a response object, the other from a message descriptor plus a service descriptor.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.element.IPRTSOAPResponse;
import com.torberel.portal.prt.service.soap.util.IMessageDescriptor;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

public interface IPRTSOAPSerializator {
	public SOAPMessage constructSOAPMessage(MessageFactory soapMsgFactory, IPRTSOAPResponse response);
	public SOAPMessage constructSOAPMessage(MessageFactory soapMsgFactory, IMessageDescriptor msgDesc, IServiceDescriptor serviceDesc);
}
