package com.torberel.portal.softcache;

/**
 * A non-String cache key that can be matched against a key range (from exclusive, to exclusive).
 */
public interface IMatchable {

    /**
     * Both bounds are exclusive, so a key equal to from or to does not match.
     */
    public boolean matches(String from, String to);
}
