package com.torberel.portal.useragent;

/**
 * A browser as its User-Agent header names it; the type is the browser family, e.g. "MSIE",
 * "Mozilla" or "Netscape".
 */
public interface IUserAgent {
    /**
     * Returns the family name alone; compare it with equals, not with ==.
     */
    String getType();
}
