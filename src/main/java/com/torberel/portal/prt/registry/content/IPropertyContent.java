package com.torberel.portal.prt.registry.content;

import java.util.Enumeration;

/**
 * An object that has a property content is an object that will store data in
 * key/value pairs.
 */
public interface IPropertyContent extends IContent
{
    /**
     * Retrieves an Enumeration of all the keys in the property object.
     * @return an Enumeration of the keys
     */
    Enumeration getProperties();

    /**
     * Retrieves the value of the property with the specified key.
     *
     * @param key the key
     * @return the value as String
     */
    String getProperty(String key);

    /**
     * Retrieves an Enumeration of all the attributes of the property with the specified key.
     *
     * @param key the key
     * @return an Enumeration of the attributes
     */
    Enumeration getPropertyAttributes(String key);

    /**
     * Retrieves an attribute of the property with the specified key.
     *
     * @param key the key
     * @param attr attribute of property
     * @return a String value
     */
    String getPropertyAttribute(String key, String attr);

    /**
     * Set the value in the property with specified key.
     *
     * @param key the key
     * @param value a String value
     */
    void setProperty(String key, String value);

    /**
     * Removes an entry with specified key.
     *
     * @param key the key
     */
    void removeProperty(String key);

    /**
     * Stores the property object in the underlaying datasource.
     *
     * @throws ContentException if an error occurs
     */
    void store()
        throws ContentException;
}
