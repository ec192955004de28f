/*
 * Adds to a servlet connection a MessageFactory, a connection name and a check on whether a
 * dispatcher context's request is accepted.
 */
package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.connection.servlet.IServletConnection;
import com.torberel.portal.prt.dispatcher.IDispatcherContext;

import javax.xml.soap.MessageFactory;

public interface ISOAPConnection extends IServletConnection {
	MessageFactory getMsgFactory();
	String getConnectionName();
	boolean acceptRequest(IDispatcherContext mycontext);

}
