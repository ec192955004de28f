package com.torberel.portal.prt.component;

import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.resource.IResource;

import java.io.Writer;

import javax.servlet.http.Cookie;

/**
 * The response of a portal component request.
 */
public interface IPortalComponentResponse {


	/**
	 * Add a cookie to the response.
	 * @param cookie
	 */
	public void addCookie(Cookie cookie);
	
	/**
	 * Add an IResource to be included into the response.
	 * @param resource
	 */
	public void addResource(IResource resource);
	
	/**
	 * Write HTML text to the response. 
     * Supposedly the HTML gets into whereever it is appropriate, i.e. into the body of the received page,
	 * a subframe, a window, whatever.
	 * This is equivalent to returning of HTML text in aWRequest.getWebResult()
	 * @param htmlText
	 */
	public void write(String htmlText);


	
	/**
	 * @return a writer for the HTML text of the response
	 */
	public Writer getWriter();
	
	/**
	 * Include the given resource or node into the response.
	 */	
	void include(IPortalComponentRequest componentRequest,IResource resource);
	/**
	 * Same as the resource variant, but the content included is that of the given portal node
	 * rather than a resource.
	 */
	void include(IPortalComponentRequest componentRequest, INode node);
	
	
    /**
     * set the content type
     */
	void setContentType(PortalComponentContentType contentType);
	
    /**
     * get the content type
     */
	PortalComponentContentType getContentType();

    /**
     * set the return code
     */
	void setStatus(int statusCode);
	
    /**
     * get the return code
     */
	int getStatus();
	
	/**
	 * @return the IPortalComponentRequest object that this IPortalComponentResponse belongs
	 */
	public IPortalComponentRequest getRequest();
	
	/** 
	 * Component request is okay
	 */
	public static final int OK = 0;

	/** 
	 * Component request is NOT okay
	 */
	public static final int ERROR = -1;
	
}
