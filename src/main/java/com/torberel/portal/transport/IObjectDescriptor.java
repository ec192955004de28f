package com.torberel.portal.transport;

import java.util.Enumeration;
import java.util.jar.Manifest;

/**
 * This interface must be implemented by each object descriptor instance.
 */
public interface IObjectDescriptor
{
    /**
     * All attributes that are transport specific start with
     * a common prefix.
     */
    public final static String PROTECTED_NAMESPACE = "com.torberel.portal.transport";

    /** The object URL */
    public final static String OBJECTURL = PROTECTED_NAMESPACE + ".objectUrl";

    /** The object type. */
    public final static String OBJECTTYPE = PROTECTED_NAMESPACE + ".objectType";

    /** The import handler for this object type. */
    public final static String IMPORTHANDLER = PROTECTED_NAMESPACE + ".importHandler";

    /**
     * The initial context factory class name for creating an initial
     * context for the import handler.
     */
    public final static String IMPORTHANDLER_INITIAL_CONTEXT_FACTORY = PROTECTED_NAMESPACE + ".importHandlerInitialContextFactory";

    /** The domain in which this object was created. */
    public final static String DOMAIN = PROTECTED_NAMESPACE + ".domain";

    /** The object's collection. */
    public final static String COLLECTION = PROTECTED_NAMESPACE + ".collection";

    /** The original language. It indicates a default language code. */
    public final static String ORIGINALLANGUAGE = PROTECTED_NAMESPACE + ".originalLanguage";

    /** The original country. It indicates a default country code. */
    public final static String ORIGINALCOUNTRY = PROTECTED_NAMESPACE + ".originalCountry";

    /** The object vendor. */
    public final static String OBJECTVENDOR = PROTECTED_NAMESPACE + ".objectVendor";

    /** Last modification date of the object. */
    public final static String LAST_MODIFICATION_DATE = PROTECTED_NAMESPACE + ".lastModificationDate";


    /**
     * Gets the object URL.
     *
     * @return the object URL for this object.
     * @see #OBJECTURL
     */
    public String getObjectURL();

    /**
     * Gets the type for which this object is used.
     *
     * @return the object type for this object.
     * @see #OBJECTTYPE
     */
    public String getObjectType();

    /**
     * Gets the import handler connector name used by this object.
     *
     * @return the import handler's connector name or
     *         <code>null</code> if this object does not use
     *         any import handler.
     */
    public String getImportHandler();

    /**
     * Gets all keys for the properties used by this descriptor.
     *
     * @return Enumeration of all keys used in this descriptor.
     */
    public Enumeration getKeys();

    /**
     * Gets the value for a property.
     *
     * @param  aKey the key of the property to be looked for.
     * @return      the value for the property identified by the
     *              key, or <code>null</code> if no such key exists.
     */
    public String getValue(String aKey);

    /**
     * Gets the manifest associated with this object.
     *
     * @return A Manifest, if available; <code>null</code> otherwise.
     */
    public Manifest getManifest();

}
