/*
 * Wraps a servlet response so that servlet-side writes go to the writer of the parent portal
 * response behind a JSPResponse, not to that JSPResponse's own JspWriter.
 */
package com.sap.portal.prt.servlets_jsp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class JSPResponseProvider extends HttpServletResponseWrapper 
{
	private JSPResponse jspResponse = null;  
	private PrintWriter writer = null;
	
	public JSPResponseProvider(HttpServletResponse httpServletResponse, JSPResponse jspResponse)  
	{
			super(httpServletResponse);
			this.jspResponse = jspResponse;
	}

	public JSPResponse getJSPResponse()  
		{
			  return jspResponse;
		}
	
	/**
	 * Writes through to the writer of the parent portal response.
	 */
	public PrintWriter getWriter() throws java.io.IOException
	{
		// The PrintWriter is created on first use and then reused, so every later getWriter call
		// and flushBuffer share one wrapper around the parent's writer.
		if (writer == null)
		{
			 writer = new PrintWriter(jspResponse.getParentResponse().getWriter());
		}
		return writer;		
	}

	public void flushBuffer() throws IOException
	{
	    // Flushes only that shared PrintWriter; the wrapped servlet response's own flushBuffer is
	    // not called.
	    getWriter().flush();
	}
	
}
