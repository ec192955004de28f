package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.resource.IResource;

import java.io.Writer;

import javax.servlet.http.Cookie;

/**
 * Portal-side response that IPortalResponseFactory builds from a ServletResponse.
 */
public interface IPortalResponse {

	/**
	 * Writer for the response body.
	 */
	public abstract Writer getWriter();

	/**
	 * simply inlcudes the resource by streaming it to the original response.
	 * Errors during rendering are written to the response after error handlers
	 * tried to solve them.
	 * 
	 * @param anIPortalComponentRequest
	 * @param aResource
	 * @return true if the resource streaming was sucessfully finished
	 */
	public abstract boolean include(
		IPortalComponentRequest anIPortalComponentRequest,
		IResource aResource);

	public abstract void setContentType(String aContentType);

	public abstract String getContentType();

	public abstract void flush();

	public abstract void destroy();

	public abstract void close();

	/**
	 * Size of the content written so far.
	 */
	public abstract long getSize();

	/**
	 * Adds a cookie to this response.
	 */
	public abstract void addCookie(Cookie aCookie);

	public abstract Cookie[] getCookies();

}
