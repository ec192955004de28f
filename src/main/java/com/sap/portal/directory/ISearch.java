package com.sap.portal.directory;

import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Interface ISearch. This interfaces defines search operations.
 */
public interface ISearch
{
    /** Search constant. Locale for attribute values. */
    public static final String LOCALE =
            "com.sap.portal.directory.search.locale";

    /** Search constant. Case sensitive search. */
    public static final String CASE_SENSITIVE =
            "com.sap.portal.directory.search.casesensitive";

    /**
     * Requested aspect. This aspect defines which aspect of a node is used for
     * evaluating the search.
     */
    public final static String REQUESTED_ASPECT =
        "com.sap.portal.jndi.requested_aspect";

    /**
     * Search within directory.
     * 
     * @param filter
     *            filter expression
     * @param properties
     *            map of control properties
     * @return enumeration of search results
     * @throws NamingException
     *             on errors
     */
    NamingEnumeration search(String filter, Map properties)
        throws NamingException;
}
