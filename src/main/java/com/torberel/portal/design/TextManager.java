package com.torberel.portal.design;

import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.persistency.IPersistencyManager;
import com.torberel.portal.design.persistency.ITextPersistencyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * 
 * <p>
 * TextManager manages two kinds of properties:
 * <ul>
 *   <li> Java Resource Bundles are used for names and descriptions in customer mode </li>
 *   <li> Properties are used for names and descriptions in inhouse mode. </li>
 * </ul>
 *  
 * 
 */
public class TextManager extends DesignDocument
{

    private static final String MESSAGE_RESOURCECONFIGFILE_NOT_FOUND = "Error in TextManager constructor: No resource configuration file found.";

    private static final String MESSAGE_RESOURCECONFIGFILE_READ_FAILED = "Error in TextManager constructor: An error occurred while reading the resource configuration file.";

    private static final String MESSAGE_BASENAME_NAMES_NOT_SET = "Error in TextManager constructor: No base name for name resource bundles could be found.";

    private static final String MESSAGE_BASENAME_DESCRIPTIONS_NOT_SET = "Error in TextManager constructor: No base name for description resource bundles could be found.";

    private static final String MESSAGE_PERSISTENCY_MANAGER_NULL = "Error in TextManager constructor: persistency manager is null";

    private static final String MESSAGE_INPUTSTREAM_NULL = "Provided input stream is null !";

    private static final String MESSAGE_NO_DESCRIPTION_FOUND = " No description could be found.";

    private static final String MESSAGE_NO_DESCRIPTION_PROVIDED = " Either description is empty or null.";

    private static final String MESSAGE_NO_NAME_FOUND = " No name could be found.";

    private static final String MESSAGE_NO_NAME_PROVIDED = " Either name is empty or null.";

    private static final String MESSAGE_INTERNAL_ID_NULL = " Provided internal id is null ! ";

    private static final String MESSAGE_LOCALE_EQUAL_NULL = " Specified locale is equal to null.";

    private static final String MESSAGE_NO_INHOUSEMODE_SET = " Error: No inhouse mode active.";

    private static final String MESSAGE_NO_CUSTOMERMODE_SET = " Error: No customer mode active.";

    private static final String MESSAGE_NO_TEXTUAL_CHANGES = " There are no changes in the description texts.";

    private static final String PROPERTYFILE_RESSOURCES = "/META-INF/services/RessourceBundlesConfig.properties";

    private static final String RESOURCE_BASENAME_NAMES = "NameProperties.basename";

    private static final String RESOURCE_BASENAME_DESCRIPTIONS = "DescriptionProperties.basename";

    private Configuration mConfig = null;

    private Properties mNames = null;

    private Properties mDescriptions = null;

    private IPersistencyManager mPersistency = null;

    private String mBaseName_Descriptions = null;

    private String mBaseName_Names = null;

    /**
     * Package-private constructor. The persistency manager must be non-null and is later cast to
     * ITextPersistencyManager, so it must also implement that interface.
     */
    TextManager(IPersistencyManager pm)
    {
        if (pm == null)
        {
            String message = MESSAGE_PERSISTENCY_MANAGER_NULL;
            throw new PortalDesignException(message);
        }
        mPersistency = pm;
        // Two increments move the inherited ready state from the start state forward twice; with
        // ReadyState order 0 to 2 this reaches COMPLETED.
        super.incrementReadyState();
        super.incrementReadyState();
        mConfig = Configuration.getInstance();
        // If we are in in-house mode we don't need any resource bundles
        // configuration
        if (mConfig.getInhouse())
            return;
        // Customer mode only: both base names must be present in the classpath configuration,
        // otherwise construction fails. After the in-house return above, these names stay null in
        // in-house mode.
        Properties resourceConfig = new Properties();
        InputStream iStream = getClass().getResourceAsStream(
                PROPERTYFILE_RESSOURCES);
        // throw an exception if the resource bundles configuration file could
        // not be found
        if (iStream == null)
        {
            String message = MESSAGE_RESOURCECONFIGFILE_NOT_FOUND;
            throw new PortalDesignException(message);
        }
        // load the file
        try
        {
            resourceConfig.load(new BufferedInputStream(iStream));
        }
        catch (IOException e)
        {
            String message = new StringBuffer()
                    .append(MESSAGE_RESOURCECONFIGFILE_READ_FAILED).append(
                            "\n").append(e.getMessage()).toString();
            throw new PortalDesignException(message);
        }
        // get the base name for description and name resource bundles
        mBaseName_Descriptions = (String) resourceConfig
                .get(RESOURCE_BASENAME_DESCRIPTIONS);
        mBaseName_Names = (String) resourceConfig.get(RESOURCE_BASENAME_NAMES);
        if (mBaseName_Descriptions == null)
        {
            String message = MESSAGE_BASENAME_DESCRIPTIONS_NOT_SET;
            throw new PortalDesignException(message);
        }
        if (mBaseName_Names == null)
        {
            String message = MESSAGE_BASENAME_NAMES_NOT_SET;
            throw new PortalDesignException(message);
        }
    }

    /**
     * Deletes a description for a given internal id from the description
     * properties. This methods can be only used within the in-house mode.
     * 
     * @param iid
     *            The internal id
     * @throws IOException
     */
    public synchronized void deleteDescription(String iid) throws IOException
    {
        if (!mConfig.getInhouse())
        {
            String message = MESSAGE_NO_INHOUSEMODE_SET;
            throw new PortalDesignException(message);
        }
        checkInternalId(iid);
        initializeDescriptions();
        // Lookups and removals use the trimmed id, but setDescription and setName store the
        // untrimmed id. An id with surrounding spaces is therefore stored under a different key
        // than the one used when it is looked up.
        if (!mDescriptions.containsKey(iid.trim()))
        {
            String message = (MESSAGE_NO_DESCRIPTION_FOUND + " iid: " + iid + "; ");
            ILogger logger = LogManager.getLogger();
            logger.info(message);
            return;
        }
        mDescriptions.remove(iid.trim());
        super.setModified();
    }

    /**
     * Adds a new description for the given internal id to
     * the properties. If there exist already a description for the internal id, it
     * will be replaced. This methods can be only used within the in-house mode.
     * 
     * @param iid
     *            Internal id
     * @param description
     *            Description to set
     * @throws IOException
     */
    public synchronized void setDescription(String iid, String description)
            throws IOException
    {
        if (!mConfig.getInhouse())
        {
            String message = MESSAGE_NO_INHOUSEMODE_SET;
            throw new PortalDesignException(message);
        }
        checkInternalId(iid);
        // An empty or null text is logged and ignored rather than stored, so this method cannot
        // clear an entry; the delete methods do that.
        if ((description == null) || (description.length() == 0))
        {
            String message = MESSAGE_NO_DESCRIPTION_PROVIDED;
            ILogger logger = LogManager.getLogger();
            logger.info(message);
            return;
        }
        initializeDescriptions();
        mDescriptions.put(iid, description);
        super.setModified();
    }

    /**
     * Returns the text for the specified iid from the description properties.
     * This methods can be only used within the in-house mode.
     * 
     * @param iid
     *            the internal id
     * @return the description or null, if no description could be found
     */
    public synchronized String getDescription(String iid) throws IOException
    {
        // Unlike the setters, the id is checked before the mode check, so a null id fails first
        // even in customer mode.
        checkInternalId(iid);
        if (!mConfig.getInhouse())
        {
            String message = MESSAGE_NO_INHOUSEMODE_SET;
            throw new PortalDesignException(message);
        }
        initializeDescriptions();
        String description = (String) mDescriptions.get(iid.trim());
        if (description == null)
        {
            String message = (MESSAGE_NO_DESCRIPTION_FOUND + " iid: " + iid + "; ");
            ILogger logger = LogManager.getLogger();
            logger.info(message);
            return null;
        }
        return description;
    }

    /**
     * Returns for the given internal id the text for the given locale. The text
     * is derived from a resource bundle. This method can be only used within
     * the customer mode.
     * 
     * @param iid
     *            the internal id
     * @return the description or null, if no description could be found
     */
    public synchronized String getDescription(String iid, Locale locale)
    {
        if (mConfig.getInhouse())
        {
            String message = MESSAGE_NO_CUSTOMERMODE_SET;
            throw new PortalDesignException(message);
        }
        checkInternalId(iid);
        checkLocale(locale);
        // Throws MissingResourceException, which is not caught here, if no bundle exists for the
        // base name. Only a missing key inside the bundle is turned into a null return.
        ResourceBundle bundle = ResourceBundle.getBundle(mBaseName_Descriptions,
                locale);
        String description = null;
        try
        {
            description = bundle.getString(iid);
            return description;
        }
        catch (MissingResourceException me)
        {
            String message = MESSAGE_NO_DESCRIPTION_FOUND + " iid: " + iid + "; ";
            ILogger logger = LogManager.getLogger();
            logger.info(message);
            return null;
        }
    }

    /**
     * Deletes a name for a given internal id from the name properties. This
     * methods can be only used within the in-house mode.
     * 
     * @param iid
     *            The internal id
     * @throws IOException
     */
    public synchronized void deleteName(String iid) throws IOException
    {
        if (!mConfig.getInhouse())
        {
            String message = MESSAGE_NO_INHOUSEMODE_SET;
            throw new PortalDesignException(message);
        }
        checkInternalId(iid);
        initializeNames();
        if (!mNames.containsKey(iid.trim()))
        {
            String message = (MESSAGE_NO_NAME_FOUND + " iid: " + iid + "; ");
            ILogger logger = LogManager.getLogger();
            logger.info(message);
            return;
        }
        mNames.remove(iid.trim());
        super.setModified();
    }

    /**
     * Adds a new name for the given internal id to the properties. If there
     * exist already a name for the internal id, it will be replaced.
     * This methods can be only used within the in-house mode.
     * 
     * @param iid
     *            Internal id
     * @param name
     *            name to set
     * @throws IOException
     */
    public synchronized void setName(String iid, String name)
            throws IOException
    {
        if (!mConfig.getInhouse())
        {
            String message = MESSAGE_NO_INHOUSEMODE_SET;
            throw new PortalDesignException(message);
        }
        checkInternalId(iid);
        if ((name == null) || (name.length() == 0))
        {
            String message = MESSAGE_NO_NAME_PROVIDED;
            ILogger logger = LogManager.getLogger();
            logger.info(message);
            return;
        }
        initializeNames();
        mNames.put(iid, name);
        super.setModified();
    }

    /**
     * Returns the text for the specified iid from the name properties. This
     * methods can be only used within the in-house mode.
     * 
     * @param iid
     *            the internal id
     * @return the name or null, if no name could be found
     */
    public synchronized String getName(String iid) throws IOException
    {
        checkInternalId(iid);
        if (!mConfig.getInhouse())
        {
            String message = MESSAGE_NO_INHOUSEMODE_SET;
            throw new PortalDesignException(message);
        }
        initializeNames();
        String name = (String) mNames.get(iid.trim());
        if (name == null)
        {
            String message = (MESSAGE_NO_NAME_FOUND + " iid: " + iid + "; ");
            ILogger logger = LogManager.getLogger();
            logger.info(message);
            return null;
        }
        return name;
    }

    /**
     * Returns for the given internal id the text for the given locale. The text
     * is derived from a resource bundle. This method can be only used within
     * the customer mode.
     * 
     * @param iid
     *            the internal id
     * @return the name or null, if no name could be found
     */

    public synchronized String getName(String iid, Locale locale)
    {
        if (mConfig.getInhouse())
        {
            String message = MESSAGE_NO_CUSTOMERMODE_SET;
            throw new PortalDesignException(message);
        }
        checkInternalId(iid);
        checkLocale(locale);
        ResourceBundle bundle = ResourceBundle.getBundle(mBaseName_Names,
                locale);
        String name = null;
        try
        {
            name = bundle.getString(iid);
            return name;
        }
        catch (MissingResourceException me)
        {
            String message = MESSAGE_NO_NAME_FOUND + " iid: " + iid + "; ";
            ILogger logger = LogManager.getLogger();
            logger.info(message);
            return null;
        }
    }

    /**
     * Commits the textual properties
     *  
     */
    public synchronized void save(boolean fPreview)
            throws CannotPersistItemException
    {
        if (!mConfig.getInhouse())
        {
            String message = MESSAGE_NO_INHOUSEMODE_SET;
            throw new PortalDesignException(message);
        }
        // Saving does nothing unless a setter or delete call marked the document modified.
        if (!super.hasModified())
        {
            String message = MESSAGE_NO_TEXTUAL_CHANGES;
            ILogger logger = LogManager.getLogger();
            logger.info(message);
            return;
        }
        InputStream isNames = null;
        InputStream isDescriptions = null;
        try
        {
            // Only property sets that were loaded, and so possibly changed, are written. A set
            // never touched stays null and its stored resource is left as it was.
            if (mNames != null)
            {
                isNames = createInputStream(mNames);
            }
            if (mDescriptions != null)
            {
                isDescriptions = createInputStream(mDescriptions);
            }
        }
        catch (IOException ex)
        {
            throw new CannotPersistItemException(ex, fPreview);
        }
        ITextPersistencyManager pm = (ITextPersistencyManager) mPersistency;
        if (null != isNames)
            pm.putMasterResourceForNames(isNames, fPreview);
        if (null != isDescriptions)
            pm.putMasterResourceForDescriptions(isDescriptions, fPreview);
    }

    /**
     * Lazy load on first use. Later calls reuse the in-memory copy, so edits accumulate until save
     * writes them.
     */
    private void initializeDescriptions() throws IOException
    {
        // if mDescriptions is still null, we need to load it from the persistency manager
        if (mDescriptions == null)
        {
            InputStream is = ((ITextPersistencyManager) mPersistency)
                    .getMasterResourceForDescriptions();
            if (is == null)
            {
                String message = MESSAGE_INPUTSTREAM_NULL;
                throw new PortalDesignException(message);
            }
            mDescriptions = new Properties();
            // The stream from the persistency manager is not closed here.
            mDescriptions.load(new BufferedInputStream(is));
        }
    }

    private void initializeNames() throws IOException
    {
        // if mNames is still null, we need to load it from the persistency manager
        if (mNames == null)
        {
            InputStream is = ((ITextPersistencyManager) mPersistency)
                    .getMasterResourceForNames();
            if (is == null)
            {
                String message = MESSAGE_INPUTSTREAM_NULL;
                throw new PortalDesignException(message);
            }
            mNames = new Properties();
            mNames.load(new BufferedInputStream(is));
        }
    }

    private void checkInternalId(String iid)
    {
        if (null == iid)
        {
            String message = MESSAGE_INTERNAL_ID_NULL;
            throw new PortalDesignException(message);
        }
    }

    private void checkLocale(Locale locale)
    {
        if (locale == null)
        {
            String message = MESSAGE_LOCALE_EQUAL_NULL;
            throw new PortalDesignException(message);
        }
    }

    /**
     * Serialises the properties into memory. The buffered stream is flushed and closed before the
     * bytes are read, so the returned stream holds the full content.
     */
    private InputStream createInputStream(Properties prop) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(os);
        prop.store(bos, null);
        bos.flush();
        bos.close();
        byte[] bArray = os.toByteArray();
        return new ByteArrayInputStream(bArray);
    }
}
