/*
 * Holds the servlet request, response and config for one dispatch, all fixed at construction. It
 * also holds a connection path and path info, which stay null until their setters are called.
 */
package com.torberel.portal.prt.dispatcher;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatcherContext implements IDispatcherContext {
 	private HttpServletRequest mm_request = null;
	private HttpServletResponse mm_response = null;
	private ServletConfig mm_config;	
	private String mm_dispatcherVersion = null;

	private String mm_connectionPathInfo;
	private String mm_connectionPath;

	/**
	 * @param request
	 * @param response
	 * @param config
	 */
	public DispatcherContext(
		HttpServletRequest request,
		HttpServletResponse response,
		ServletConfig config)
	{
		mm_config = config;
		mm_request = request;
		mm_response= response;
	}


	/**
	 * @return HttpServletRequest
	 */
	public HttpServletRequest getServletRequest() {
		return mm_request;
	}

	/**
	 * @return HttpServletResponse
	 */
	public HttpServletResponse getServletResponse() {
		return mm_response;
	}
	
	/**
	 * Path information inside the context
	 * @return connectionPathInfo
	 */
	public String getConnectionPathInfo() {
		return mm_connectionPathInfo;
	}
	


	/**
	 * The setters are not declared in IDispatcherContext, so only code holding this concrete class
	 * can fill the path fields.
	 */
	public void setConnectionPathInfo(String pi) {
		mm_connectionPathInfo = pi;
	}


	/**
	 * @return connectionPath
	 */
	public String getConnectionPath() {
		return mm_connectionPath;
	}

	public void setConnectionPath(String cp) {
		mm_connectionPath=cp;
	}
	
	/**
	 * @return ServletConfig
	 */
	public ServletConfig getServletConfig() {
		return mm_config;
	}

}
