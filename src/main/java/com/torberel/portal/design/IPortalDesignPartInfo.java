package com.torberel.portal.design;

/**
 * A designpart's descriptive data, kept apart from its CSS sequences. The version list only grows
 * upward, because addVersion rejects a major version equal to or lower than the highest one
 * already held.
 */
public interface IPortalDesignPartInfo extends IPortalDesignDocument {

    /**
     * Returns the id of the general designpart.
     * @return id of the general designpart.
     */
    String getId();

    /**
     * Sets the name of the designpart.
     * @param name to set.
     */
    void setName(String name);

    /**
     * Returns the name of the designpart.
     * @return name of the designpart.
     */
    String getName();

    /**
     * Sets the description of the designpart.
     * @param description to set.
     */
    void setDescription(String description);

    /**
     * Returns the description of the designpart.
     * @return description of the designpart.
     */
    String getDescription();
    
    /**
     * Autoloads the designpart.
     * @param autoload.
     */
    void setAutoload(boolean autoload);
    
    /**
     * Determines whether the designpart has to be autoloaded.
     * @return true, if designpart is autoloaded, otherwise false.
     */
    boolean isAutoload();

    /**
     * Determines if this designpart is browseroriented oder independent.
     * @param hasChangedBrowserDependancy true or false.
     */
    void setHasBrowserDependancy(boolean hasChangedBrowserDependancy);
    
    /**
     * Determines whether the file for the designpart can be browser dependent. If
     * false, only one designpart file is generated and used for all browsers.
     * @return true, if designpart depends on browser.
     */
    boolean hasBrowserDependancy();
    
    /**
     * Indicates as whether this designpart is provided by SAP.
     * @param isSAP true or false.
     */
    void setSAPDesignPart(boolean isSAP);
    
    /**
     * Determines whether the designpart is provided by SAP.
     * @return true, if designpart is SAP.
     */
    boolean isSapDesignPart();
    
    /**
     * Indicates as whether this designpart has a preview.
     * @param hasPreview true or false.
     * @exception DesignpartIsNotSAPException is thrown if this designpart is
     * not provided by SAP.
     */
    void setHasPreviewNamespace(boolean hasPreview);

    /**
     * Determines whether the sample area of the designpart has to be integrated.
     * @return true, if the sample area has to be integrated, otherwise false.
     */
    boolean hasPreviewNamespace();
    
    /**
     * Returns the version of the designpart.
     * @return version of the designpart.
     */
    IPortalDesignVersionInfo getVersion();

    /**
     * Returns the subdesignparts of the designpart.
     * @return the subdesignparts of the designpart.
     */
    IPortalSubdesignpart[] getSubdesignparts();

   /**
	* Returns the available designpart versions
	* @return list of designpart version information
	*/
   IPortalDesignVersionInfo[] getVersions();
    
    /**
     * Adds a version to this designpart. 
     * If there is no version with an equal or higher major version (sp,pl),
     * a designpart is created with the specified version information.
     * The base directory is equal to the base directory of the version which 
     * could have been found using the major version.
     * If the major version is equal or lower than the highest version, 
     * an Exception is thrown to avoid possibly different CSS versions within 
     * the same major version line.
     * @param version version to add.
     * @exception InvalidVersionInfoException is thrown if the specified major version is equal or lower
     * than the highest version.
     */
    void addVersion(IPortalDesignVersionInfo version);

    /**
     * Removes the specified version of the designpart, if it exists.
     * @param version version to remove.
     */
    void removeVersion(IPortalDesignVersionInfo version);
    
}
