package com.torberel.portal.crosstopics.reverseproxyfilter;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request wrapper which allows overriding of some methods of the original
 * request.
 */
public class RequestWrapper extends HttpServletRequestWrapper {
    /**
     * Each field is null when not configured, and the matching getter then delegates to the
     * original request.
     */
    private String mm_scheme;

    private String mm_serverName;

    private String mm_serverPort;

    private String mm_serverPortSSL;

    /**
     * Creates a new wrapper for the specified original request. If any parameter
     * is null, the getter call is delegated to the original request.
     * 
     * @param req
     *            the original request
     * @param scheme
     *            the scheme which is returned by {@link #getScheme()}
     * @param serverName
     *            the server name which is returned by {@link #getServerName()}
     * @param serverPort
     *            the port number for HTTP requests which is returned by
     *            {@link #getServerPort()}. This is only used if the scheme is
     *            HTTP.
     * @param serverPortSSL
     *            the port number for SSL requests which is returned by
     *            {@link #getServerPort()}. This is only used if the scheme is
     *            HTTPS.
     */
    public RequestWrapper(HttpServletRequest req, String scheme,
            String serverName, String serverPort, String serverPortSSL) {
        super(req);
        mm_scheme = scheme;
        mm_serverName = serverName;
        mm_serverPort = serverPort;
        mm_serverPortSSL = serverPortSSL;
    }

    /**
     * Returns the server name which was specified in the constructor.
     */
    public String getServerName() {
        if (mm_serverName != null) {
            return mm_serverName;
        }
        return super.getServerName();
    }

    /**
     * Returns the port which was specified in the constructor for the
     * current scheme.
     */
    public int getServerPort() {

        // getScheme() is called, not the field, so a configured scheme decides which port override
        // applies; with scheme "https" and SSL port "443", 443 is returned even if the original
        // request came in over http.
        String scheme = getScheme();
        if (scheme.equalsIgnoreCase("https") && mm_serverPortSSL != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric configured port;
            // nothing here catches it.
            return Integer.parseInt(mm_serverPortSSL);
        }
        if (scheme.equalsIgnoreCase("http") && mm_serverPort != null) {
            return Integer.parseInt(mm_serverPort);
        }

        // Falls back to the original port when no override matches the scheme, including any
        // scheme other than http or https.
        return super.getServerPort();
    }

    /**
     * Returns the scheme which was specified in the constructor.
     */
    public String getScheme() {
        if (mm_scheme != null) {
            return mm_scheme;
        }
        return super.getScheme();
    }

    /**
     * Gives callers the unwrapped request so they can compare against the values the server itself
     * saw, bypassing the overrides.
     */
    public ServletRequest getOriginalRequest() {
        return getRequest();
    }
}
