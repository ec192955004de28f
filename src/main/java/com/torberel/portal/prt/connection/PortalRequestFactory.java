/*
 * Builds a new PortalRequest on each call from the service context, dispatcher context and user
 * context it is given.
 */
package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.dispatcher.IDispatcherContext;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.session.IUserContext;

public class PortalRequestFactory implements IPortalRequestFactory {
	public IPortalRequest newInstance(IServiceContext serviceContext,  IDispatcherContext context, IUserContext user) {
		return new PortalRequest(serviceContext, context, user);
	}
}
