/*
 * Static helpers that read path and URI strings stored as attributes on the servlet request behind
 * a portal component request, with one getter per key constant below.
 */
package com.torberel.portal.prt.util;

import com.torberel.portal.prt.component.IPortalComponentRequest;

/**
 * Utility class to provide access to the request parameters
 */
public class RequestParamsUtil {
  
	// attribute keys used in HttpServletRequest
  static public final String IRJ_CONTEXT_PATH				= "irj.contextpath";
  /**
   * Each getter looks up exactly one of these names, so renaming a constant changes which request
   * attribute it reads.
   */
  static public final String IRJ_SERVLET_PATH				= "irj.servletpath";
  static public final String IRJ_CONNECTION_PATH			= "irj.connectionpath";
  static public final String IRJ_CONNECTION_PATH_INFO	= "irj.connectionpathinfo";
  static public final String IRJ_EXTRA_PATH_INFO			= "irj.extrapathinfo";
  static public final String IRJ_URI							= "irj.uri";
  
 
  /**
   * Each getter casts the attribute to String, so a stored value of another type throws
   * ClassCastException.
   */
  static public String getIRJContextPath(IPortalComponentRequest reqeust) {
  	return (String)reqeust.getServletRequest().getAttribute(IRJ_CONTEXT_PATH);
  }

  static public String getIRJServletPath(IPortalComponentRequest request) {
  	return (String)request.getServletRequest().getAttribute(IRJ_SERVLET_PATH);
  }  

  static public String getIRJConnectionPath(IPortalComponentRequest request) {
  	return (String)request.getServletRequest().getAttribute(IRJ_CONNECTION_PATH);
  }  

  static public String getIRJConnectionPathInfo(IPortalComponentRequest request) {
  	return (String)request.getServletRequest().getAttribute(IRJ_CONNECTION_PATH_INFO);
  }

  static public String getIRJExtraPathInfo(IPortalComponentRequest request) {
  	return (String)request.getServletRequest().getAttribute(IRJ_EXTRA_PATH_INFO);
  }
  
  static public String getIRJURI(IPortalComponentRequest request) {
  	return (String)request.getServletRequest().getAttribute(IRJ_URI);
  }  

}
