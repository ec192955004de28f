/*
 * Declares a factory that builds an IPortalRequest from a service context, a dispatcher context
 * and a user context.
 */
package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.dispatcher.IDispatcherContext;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.session.IUserContext;

/**
 * Creates portal requests.
 */
public interface IPortalRequestFactory {

	public IPortalRequest newInstance(
		IServiceContext aServiceContext,
		IDispatcherContext anIDispatcherContext,
		IUserContext anIUserContext);

}
