/*
 * Creates a fresh PortalHtmlResponse around each servlet response handed to it.
 */
package com.torberel.portal.prt.connection;

import javax.servlet.ServletResponse;

public class PortalHtmlResponseFactory implements IPortalResponseFactory {
	public IPortalResponse newInstance(ServletResponse response) {
		return new PortalHtmlResponse(response);
	}
}
