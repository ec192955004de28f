package com.torberel.portal.crosstopics.reverseproxyfilter;

import com.sap.portal.navigation.IAliasHelper;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.registry.PortalRegistry;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReverseProxyFilter implements Filter {

	private boolean mm_trace = false;

	private String mm_scheme;

	private String mm_proxyHostName;

	private String mm_filterHeaderName;

	private String mm_filterHeaderValue;

	private String mm_serverPort;

	private String mm_serverPortSSL;

	// private reference on internal alias cache
	private IAliasHelper mm_helper = null;

	/**
	 * Traces are written under the package name as location.
	 */
	private Location location = Location
			.getLocation(ReverseProxyFilter.class.getPackage().getName());

	// init method initilizes the propertie of the filter
	// from the entries in deployment descriptor
	public void init(FilterConfig config) throws ServletException {

		// Only "true" (any case) turns on debug tracing; any other value, or no value, leaves it
		// off.
		String s = config.getInitParameter("debug");
		if (s != null) {
			if (s.equalsIgnoreCase("true"))
				mm_trace = true;
		}

		// Empty init parameters become null so the wrappers fall back to the original request
		// values.
		mm_scheme = getNullOfValue(config.getInitParameter("scheme"));
		mm_proxyHostName = getNullOfValue(config
				.getInitParameter("proxy-host-name"));
		mm_filterHeaderName = getNullOfValue(config
				.getInitParameter("filter-header-name"));
		mm_filterHeaderValue = getNullOfValue(config
				.getInitParameter("filter-header-value"));
		mm_serverPort = getNullOfValue(config
				.getInitParameter("proxy-port-http"));
		mm_serverPortSSL = getNullOfValue(config
				.getInitParameter("proxy-port-https"));
	}

	/**
	 * Maps null or "" to null; any other string is kept as given.
	 */
	private String getNullOfValue(String val) {
		if (val == null || val.length() == 0)
			return null;
		return val;
	}

	public void destroy() {
	}

	// wraps request and response if the request came through the proxy,
	// then passes them on to the filter chain
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws java.io.IOException, ServletException {

		boolean apply_filter = false;

		// Lookup AliasService
		if (mm_helper == null) {
			// The lookup is retried on every request until it yields a non-null service; a failure
			// is only traced, and without the service the host-matching mode never applies the
			// filter.
			try {
				// lookup AliasService only first time, than use instance
				// reference
				Object aliasservice = PortalRegistry.getInstance().lookup(
						"/broker/services/"
								+ "com.sap.portal.navigation.AliasService"
								+ "." + "AliasService");
				if (aliasservice != null)
					this.mm_helper = ((IAliasHelper) aliasservice);
			} catch (NamingException e) {
				location.traceThrowableT(Severity.INFO,
						"Error looking up AliasService: ", e);
			}
		}

		// A configured header name switches to header mode, and the alias-service check is then
		// never used. The header must be present; if a value is configured, the header only needs
		// to contain it as a substring, e.g. "proxy-a" matches "proxy-a,proxy-b".
		if (mm_filterHeaderName != null) {
			// lookup special header with value
			String headerValue = ((HttpServletRequest) request)
					.getHeader(mm_filterHeaderName);
			if (mm_trace) {
				location.debugT("Header Value: " + headerValue);
				location.debugT("filter-header-value (from web.xml): "
						+ mm_filterHeaderValue);
			}

			// other filter method (matching) is not active
			if (headerValue != null) {
				// check if value is also appended
				if (mm_filterHeaderValue != null) {
					// header contains explicit given value
					if (headerValue.indexOf(mm_filterHeaderValue) != -1)
						apply_filter = true;
				} else
					apply_filter = true;

			}
		} else {
			// lookup matching between host+port+scheme
			if (this.mm_helper != null)
				// lookup in portal hosts list
				apply_filter = this.mm_helper
						.isProxy((HttpServletRequest) request);
		}

		// Both wrappers are created together, because redirects are rewritten from the wrapped
		// request's proxy scheme, host and port.
		if (apply_filter) {
			// wrap the request, in order to get the right host,port and
			// protocol
			RequestWrapper reqw = new RequestWrapper(
					(HttpServletRequest) request, mm_scheme, mm_proxyHostName,
					mm_serverPort, mm_serverPortSSL);
			ResponseWrapper resw = new ResponseWrapper(reqw,
					(HttpServletResponse) response);

			if (mm_trace)
				location.debugT("Filter Active");

			chain.doFilter(reqw, resw);

		} else {
			if (mm_trace)
				location.debugT("Filter Inactive");

			// Requests not recognised as coming through the proxy pass through untouched.
			chain.doFilter(request, response);
		}
		return;
	}
}
