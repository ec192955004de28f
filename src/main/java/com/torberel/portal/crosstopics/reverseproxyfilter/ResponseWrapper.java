package com.torberel.portal.crosstopics.reverseproxyfilter;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response wrapper which rewrites redirect URLs so that they point to the
 * proxy instead of the original server.
 */
public class ResponseWrapper extends HttpServletResponseWrapper {
	private RequestWrapper m_request;

	/**
	 * Creates a new wrapper for the specified original response. In addition, a
	 * request wrapper must be specified, because we need the original request
	 * object for obtaining some values.
	 * 
	 * @param reqw
	 *            the wrapper for the request object
	 * @param res
	 *            the original response
	 */
	public ResponseWrapper(RequestWrapper reqw, HttpServletResponse res) {
		super(res);

		m_request = reqw;
	}

	public void sendRedirect(String redirectURL) throws IOException {
		// base URL (scheme, host and port) as seen through the proxy
		String absURL = m_request.getScheme() + "://"
				+ m_request.getServerName() + ":" + m_request.getServerPort();

		// Any URL starting with "http" (case-insensitive) is parsed as absolute; everything else
		// is treated as relative and prefixed with the proxy base, after the folder of the
		// request's URI if it does not start with a slash.
		if (redirectURL.toLowerCase(Locale.ENGLISH).startsWith("http")) {
			// we have an absolute URL
			// check if the host is the local host
			URL url = new URL(redirectURL);
			// Only redirects to the original server itself are rewritten; absolute URLs to other
			// hosts pass through unchanged. URL.getPort() is -1 when the URL omits the port, so
			// the protocol's default port is compared instead.
			if ((url.getProtocol().equalsIgnoreCase(m_request
					.getOriginalRequest().getScheme()))
					&& url.getHost()
							.equalsIgnoreCase(
									m_request.getOriginalRequest()
											.getServerName())
					&& (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()) == m_request.getOriginalRequest()
							.getServerPort()) {
				// it is a redirect to the local server, so we have to fix it
				// start after the third slash and cut the first three slashes

				int slashIndex = 0;
				for (int i = 0; i < 3; i++) {
					slashIndex = redirectURL.indexOf('/', slashIndex + 1);
				}
				if (slashIndex < 0) {
					// we don't have a third slash, so it is only the base URL
					redirectURL = "/";
				} else {
					// we do have a third slash
					// so replace the hostname etc. and leave the resource part
					redirectURL = absURL + redirectURL.substring(slashIndex);
				}
			}
		} else {
			// we have a relative URL
			if (!redirectURL.startsWith("/")) {
				String requestURI = m_request.getRequestURI();
				redirectURL = requestURI.substring(0, requestURI.lastIndexOf('/') + 1) + redirectURL;
			}
			redirectURL = absURL + redirectURL;
		}

		// The IOException is rethrown unchanged, so callers see the same exception as from the
		// wrapped response.
		try {
			super.sendRedirect(redirectURL);
		} catch (IOException ioe) {
			throw ioe;
		}
	}
}
