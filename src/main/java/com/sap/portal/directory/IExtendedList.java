package com.sap.portal.directory;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Interface IExtendedList. This interface defines methods that simplify paging
 * over lists.
 */
public interface IExtendedList
{
    /**
     * Returns the number of elements a call to {@link #list(Name, int, int)}
     * with the same name would return.
     * 
     * @param name
     *            name of the context to list
     * @return number of elements
     * @throws NamingException
     *             on errors
     */
    int listSize(Name name) throws NamingException;

    /**
     * Returns the number of elements a call to
     * {@link #list(String, int, int)} with the same name would return.
     * 
     * @param name
     *            name of the context to list
     * @return number of elements
     * @throws NamingException
     *             on errors
     */
    int listSize(String name) throws NamingException;

    /**
     * Lists names bound in the context, given by name, beginning with the index
     * startIndex and ending with the index endIndex. "startIndex" is inclusive
     * and "endIndex" is exclusive, lowest index is 0.
     * @param name the requested context
     * @param startIndex index of first element to return
     * @param endIndex index of one larger than the last element to return
     * @return an enumeration of the names and class names of elements in this context
     * @throws NamingException
     *             on errors
     */
    NamingEnumeration list(Name name, int startIndex, int endIndex)
            throws NamingException;

    /**
     * Lists names bound in the context, given by name, beginning with the index
     * startIndex and ending with the index endIndex. "startIndex" is inclusive
     * and "endIndex" is exclusive, lowest index is 0.
     * @param name the requested context
     * @param startIndex index of first element to return
     * @param endIndex index of one larger than the last element to return
     * @return an enumeration of the names and class names of elements in this context
     * @throws NamingException
     *             on errors
     */
    NamingEnumeration list(String name, int startIndex, int endIndex)
            throws
            NamingException;

    /**
     * Lists bindings in the context, given by name, beginning with the index
     * startIndex and ending with the index endIndex. "startIndex" is inclusive
     * and "endIndex" is exclusive, lowest index is 0.
     * @param name the requested context
     * @param startIndex index of first element to return
     * @param endIndex index of one larger than the last element to return
     * @return an enumeration of the bindings of elements in this context
     * @throws NamingException
     *             on errors
     */
    NamingEnumeration listBindings(Name name, int startIndex, int endIndex)
            throws
            NamingException;

    /**
     * Lists bindings in the context, given by name, beginning with the index
     * startIndex and ending with the index endIndex. "startIndex" is inclusive
     * and "endIndex" is exclusive, lowest index is 0.
     * @param name the requested context
     * @param startIndex index of first element to return
     * @param endIndex index of one larger than the last element to return
     * @return an enumeration of the bindings of elements in this context
     * @throws NamingException
     *             on errors
     */
    NamingEnumeration listBindings(String name, int startIndex,
            int endIndex) throws
            NamingException;
}
