/*
 * Creates a fresh PortalRawResponse, which writes straight to the servlet writer, per servlet
 * response.
 */
package com.torberel.portal.prt.connection;

import javax.servlet.ServletResponse;

public class PortalRawResponseFactory implements IPortalResponseFactory {
	public IPortalResponse newInstance(ServletResponse response) {
		return new PortalRawResponse(response);
	}
}
