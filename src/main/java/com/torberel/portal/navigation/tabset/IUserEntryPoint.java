package com.torberel.portal.navigation.tabset;

/**
 * Entry point as stored in a user's tabset.
 */
public interface IUserEntryPoint {

    /**
     * Attributes delimiter
     */
    public static final String ATTRIBUTES_DELIMITER = ";";

    /**
     * Returns whether the entry point is docked in the tab.
     * 
     * @return true if the entry point is docked
     */
    public boolean isDocked();

    /**
     * Returns unique ID of the entry point.
     * 
     * @return Unique ID
     */
    public String getId();

    /**
     * Create the user entry point instance from given pcd string.
     * Reverse from toPcdString.
     *
     * @param value
     */
    public void fromPcdString(String value);

    /**
     * Returns PCD string representation of the user entry point.
     * 
     * @return pcd string
     */
    public String toPcdString();

}
