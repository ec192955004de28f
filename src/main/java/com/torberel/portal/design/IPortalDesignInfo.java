package com.torberel.portal.design;

/**
 * Contains all properties that define a design.
 * <p>
 * Note: A design can be based on a designtemplate.
 * To indicate this, the <code>isSapTemplate</code> property has to be set.
 * <code>Designtemplate</code>s must be created manually within the directory.
 */

public interface IPortalDesignInfo  extends IPortalDesignDocument {

    /**
     * Returns the id of the design.
     * @return design id.
     */
    String getId();
    
    /**
     * Returns the name of the design.
     * @return design name.
     */
    String getName();
    
    /**
     * Sets the name of the design.
     * @param name name to set.
     */
    void setName(String name);
    
    /**
     * Determines whether this design is the default design.
     * @return true if this design is the default design, otherwise false.
     */
    boolean isDefault();

    /**
     * Determines whether this design is visible.
     * @return true if this design is visible, otherwise false.
     */
    boolean isVisible();
    
    /**
     * Sets the visibility of this design.
     * @param visible true = visible, false = invisible.
     */
    void setVisibility(boolean visible);
    
    /**
     * Determines whether this design is a designtemplate.
     * @return true if this design is a designtemplate.
     */
    boolean isSapTemplate();
    
    /**
     * Indicates as whether this design is the default design.
     * @param isDefault true or false.
     */
    void setDefault(boolean isDefault);
    
    /**
     * Indicates whether this design is a designtemplate.
     * @param isSapTemplate true or false.
     */
    void setIsSapTemplate(boolean isSapTemplate);

    /**
     * Returns version information about this design.
     * @return version.
     */
    IPortalDesignVersionInfo getVersion();

    /**
     * Sets the version information of this design.
     * @param version version.
     */
    void setVersion(String version);
    
	/**
	 * Returns the ID of the deployed design that was used as source
	 * in order to create this deployed design for MD (multi-theme)
	 * or <code>null</code> otherwise.
	 * @return Id of the source template design.
	 */
	String getSourceTemplateDesignId();
    
    /**
     * Redeclared from IPortalDesignDocument with the same contract, so a design reports true when
     * it or anything related to it was modified since it was last referenced.
     */
    boolean hasModified();
}
