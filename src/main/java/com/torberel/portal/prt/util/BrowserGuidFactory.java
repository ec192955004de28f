/*
 * Makes browser-side ids by prefixing a Guid's string form with "a", returning the fixed "anullID"
 * for a null Guid.
 */
package com.torberel.portal.prt.util;

public class BrowserGuidFactory
{
    private static final String ID_PREFIX = "a";
    
    public static String transformGuid(final Guid guid) {
        if (guid == null) {
            return "anullID";
        }
        return "a" + guid.toString();
    }
    
    public static String createGuid() {
        return "a" + new Guid().toString();
    }
    
    public String getPrefix() {
        return "a";
    }
}
