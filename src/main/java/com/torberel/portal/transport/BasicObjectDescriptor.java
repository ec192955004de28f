package com.torberel.portal.transport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.Manifest;

/**
 * This class implements a basic object descriptor.
 *
 * @see IObjectDescriptor
 */
public class BasicObjectDescriptor implements IObjectDescriptor
{
    /**
     * Hashtable rejects null keys and null values, so any setter here throws NullPointerException
     * when given null.
     */
    protected Hashtable attributes = new Hashtable(DEFAULT_ATTRIBUTES_CAPACITY);
    protected Manifest manifest;

    protected static final int DEFAULT_ATTRIBUTES_CAPACITY = 10;

    /**
     * Default constructor.
     */
    public BasicObjectDescriptor()
    {
    }

    /**
     * Copies a given object descriptor into this instance by copying
     * all attributes, the object type, the object URL, the import
     * handler and the manifest.
     *
     * @param aObjectDescriptor Source object descriptor to copy
     */
    public BasicObjectDescriptor(IObjectDescriptor aObjectDescriptor)
    {
        // The copy constructor relies on the field initializers run through this(), so the
        // attribute table exists before the first setValue.
        this();

        String key = null;

        for(Enumeration descriptorEnum = aObjectDescriptor.getKeys(); descriptorEnum.hasMoreElements();)
        {
            key = (String)descriptorEnum.nextElement();
            // Every attribute is copied, including the URL, type and import handler; the explicit
            // setters below then write those same keys again.
            setValue(key, aObjectDescriptor.getValue(key));
        }
        // If the source has no object type or no import handler, none is set here, since
        // Hashtable.put rejects null.
        if (aObjectDescriptor.getObjectType() != null)
        {
            setObjectType(aObjectDescriptor.getObjectType());
        }
        setObjectURL(aObjectDescriptor.getObjectURL());
        String importHandler = aObjectDescriptor.getImportHandler();
        if (importHandler != null)
        {
            setImportHandler(importHandler);
        }
        // Only the reference is copied, so both descriptors share one Manifest object.
        setManifest(aObjectDescriptor.getManifest());
    }

    /**
     * Sets the value for the object URL.
     *
     * @param  anObjectURL  the object URL to be set.
     * @see IObjectDescriptor#OBJECTURL
     */
    public final void setObjectURL(String anObjectURL)
    {
        // The URL is stored as an ordinary attribute, so it also shows up in getKeys().
        setValue(OBJECTURL, anObjectURL);
    }

    /**
     * Gets the object URL.
     *
     * @return the object URL for this object.
     * @see IObjectDescriptor#OBJECTURL
     */
    public String getObjectURL()
    {
        return getValue(OBJECTURL);
    }

    /**
     * Sets the value for the object type.
     *
     * @param anObjectType   the object type to be set.
     * @see IObjectDescriptor#OBJECTTYPE
     */
    public final void setObjectType(String anObjectType)
    {
        setValue(OBJECTTYPE, anObjectType);
    }

    /**
     * Gets the type for which this object is used.
     *
     * @return the object type for this object.
     * @see IObjectDescriptor#OBJECTTYPE
     */
    public String getObjectType()
    {
        return getValue(OBJECTTYPE);
    }

    /**
     * Sets the value for the import handler.
     *
     * @param  aImportHandler  the handler name to be set.
     */
    public final void setImportHandler(String aImportHandler)
    {
        setValue(IMPORTHANDLER, aImportHandler);
    }

    /**
     * Gets the import handler for this object.
     *
     * @return  the import handler for this object.
     */
    public String getImportHandler()
    {
        return getValue(IMPORTHANDLER);
    }

    /**
     * Assigns a new property value to the descriptor.
     *
     * @param  aKey   the key for the property to be set.
     * @param  aValue the value for the property to be set.
     * @return        the previous value for the key, or <code>null</code>.
     */
    public final String setValue(String aKey, String aValue)
    {
        // The setters are final so that the copy constructor never calls an overridable method on
        // a partly built subclass.
        return (String) attributes.put(aKey, aValue);
    }

    /**
     * Gets all keys for the properties used by this descriptor.
     *
     * @return Enumeration of all keys used in this descriptor.
     */
    public Enumeration getKeys()
    {
        // The order of the keys is not defined.
        return attributes.keys();
    }

    /**
     * Gets the value for a property.
     *
     * @param  aKey the key of the property to be looked for.
     * @return      the value for the property identified by the
     *              key, or <code>null</code> if no such key exists.
     */
    public String getValue(String aKey)
    {
        return (String) attributes.get(aKey);
    }

    /**
     * Gets the manifest associated with this object.
     *
     * @return A Manifest, if available; <code>null</code> otherwise.
     */
    public Manifest getManifest()
    {
        return manifest;
    }

    /**
     * Sets the manifest associated with this object.
     *
     * @param aManifest The Manifest for this object
     */
    public final void setManifest(Manifest aManifest)
    {
        manifest = aManifest;
    }

}
