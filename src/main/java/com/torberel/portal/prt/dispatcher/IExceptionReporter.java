/*
 * Writes an exception back to the client through the given response. Optional header and footer
 * text is set before report is called.
 */
package com.torberel.portal.prt.dispatcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The exceptionreporter reports exceptions to the user.
 * 
 */

public interface IExceptionReporter {
	
	public void setHeader(String header);
	public void setFooter(String footer);

	public void report(
		HttpServletRequest request,
		HttpServletResponse response,
		Exception ex
	); 
}
