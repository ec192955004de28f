package com.torberel.portal.pcd.pl.search;

import javax.naming.directory.InvalidSearchFilterException;

/**
 * Signals a search filter parsing error
 * 
 * @see javax.naming.directory.InvalidSearchFilterException
 */
public class ParseException extends InvalidSearchFilterException
{
    /**
     * Extends InvalidSearchFilterException so callers can catch it as a JNDI filter error.
     */
    private static final long serialVersionUID = 1L;

    public ParseException(String message)
    {
        super(message);
    }
}
