package com.torberel.portal.prt.dispatcher.filter;

import com.torberel.portal.prt.dispatcher.DispatcherException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Filters all access to web resources served by the Web Dispatcher
 */
public class ResourceFilter implements Filter
{
	
    private FilterConfig config;       
    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig config) throws ServletException
    {
        this.config = config;
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy()
    {

    }

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The listener is read from the servlet context on every request, so binding or removing
		// it takes effect without re-initialising the filter.
		IMimeAccessListener listener = (IMimeAccessListener)config.getServletContext().getAttribute(IMimeAccessListener.LISTENER);
		if (listener != null) {
			try {
				HttpServletRequest servRequest = (HttpServletRequest)request;
				String context = servRequest.getContextPath();
				String uri = servRequest.getRequestURI();
				// subtract context
				if (context != null) {
					// The request URI starts with the context path, so cutting its length leaves
					// the path inside the application, e.g. "/ctx/x/app/r" becomes "/x/app/r".
					uri = uri.substring(context.length());
				}
				// A URI of just "/" or without a second slash yields no name, so the listener is
				// not called; for "/x/app/res" the name is "app".
				if (uri.length() > 0) {
					int nameStart = uri.indexOf('/',1);
					if (nameStart >= 0) {
						// first slash has been skiped, extract namespace from uri
						++nameStart;
						int nameEnd = uri.indexOf('/',nameStart);
						// there might be no more slash or the uri ends with a slash
						if (nameEnd < 0) nameEnd = uri.length();
						String appName = uri.substring(nameStart,nameEnd);
						if (appName.length() > 0) {
							listener.access(appName);
						}
					}
				}
			} catch (DispatcherException de) {
				// IOException from the listener passes through unchanged; DispatcherException is
				// wrapped because doFilter may only throw IOException or ServletException.
				throw new ServletException("failed to call resource access listener: " + de,de);
			}
		}
    	// The chain always continues, whether or not a listener is bound or a name was found; only
    	// a DispatcherException stops it.
    	chain.doFilter(request,response);
    }
}
