package com.torberel.portal.useragent;

/**
 * Tells the browser from a User-Agent header.
 */
public interface IUserAgentService {
    /**
     * Takes the header value as sent; the interface fixes no result for null.
     */
    IUserAgent getUserAgent(String userAgentHeader);
}
