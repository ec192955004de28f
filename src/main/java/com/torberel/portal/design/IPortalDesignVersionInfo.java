package com.torberel.portal.design;

/**
 * A version of a designelement or its deployed counterpart.
 */

public interface IPortalDesignVersionInfo {
	/**
	 * @return the major version of the portal for that the design is provided.
	 */
	int getPortalMajorVersion();

	/**
	 * Sets the major version of the portal for that the design is provided.
	 * @param portalMajorVersion the major version of the portal for that the design is provided.
	 */
	void setPortalMajorVersion(int portalMajorVersion);
	
	/**
	 * @return the minor version of the potal for that the design is provided.
	 */
	int getPortalMinorVersion();
    
	/**
	 * Sets the minor version of the potal for that the design is provided.
	 * @param portalMinorVersion the minor version of the potal for that the design is provided.
	 */
	void setPortalMinorVersion(int portalMinorVersion);

	/**
	 * @return the service pack.
	 */
	int getServicePack();

	/**
	 * Sets the service pack.
	 * @param servicePack the service pack to set.
	 */
	void setServicePack(int servicePack);

	/**
	 * @return the patch level.
	 */
	int getPatchLevel();

	/**
	 * Sets the patch level.
	 * @param patchLevel the patch level to set.
	 */
	void setPatchLevel(int patchLevel);
	
	/**
	 * Clones the version information
	 * @return the same version information of a different instance
	 */
	IPortalDesignVersionInfo cloneVersionInfo();
	
    /**
     * Increments the version.
     * This method shall be called prior to saving a design to the RDM.
     */
    void incrementVersion();

    /**
     * Initializes the version.
     * This method shall be called prior to saving a design to the RDM.
     */
    void initializeVersion();

    
    /**
     * Compares the version with another one for equality.
     * Two designparts with the same version typically use the same CSS file(s).
     * @param other the other version implementing/represented by an instance of <code>IPortalDesignVersionInfo</code>
     * @return 0, if they are equal, <0 if <code>this</code> is lower or >0 if <code>this</code> is
     * higher than the other one.
     */
    int compareTo(Object other);

    /**
	 * @return an integer describing the version.
	 */
	int getVersion();

    /**
     * Generates a version as string out of the major, minor service pack and patch level versions.
     */
    String toVersionString();
}
