package com.sap.portal.directory;

import javax.naming.NamingException;

/**
 * Interface IDirOperations. This interfaces defines directory operations.
 */
public interface IDirOperations
{
    /**
     * Copy the target node to the given location within the same store.
     * 
     * @param location
     *            The location to copy to.
     * @throws NamingException
     *             on errors.
     */
    void copy(String location) throws NamingException;

    /**
     * Move the target node to the given location within the same store.
     * 
     * @param location
     *            The location to move to.
     * @throws NamingException
     *             on errors.
     */
    void move(String location) throws NamingException;

    /**
     * Rename the target node to the given name.
     * 
     * @param name
     *            The new name.
     * @throws NamingException
     *             on errors.
     */
    void rename(String name) throws NamingException;

    /**
     * Delete the target node.
     * 
     * @throws NamingException
     *             on errors.
     */
    void delete() throws NamingException;
}
