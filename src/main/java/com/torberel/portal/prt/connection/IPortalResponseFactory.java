/*
 * Declares a factory that wraps a ServletResponse into an IPortalResponse.
 */
package com.torberel.portal.prt.connection;

import javax.servlet.ServletResponse;

/**
 * Creates portal responses.
 */
public interface IPortalResponseFactory {
	public IPortalResponse newInstance(ServletResponse aResponse);
}
