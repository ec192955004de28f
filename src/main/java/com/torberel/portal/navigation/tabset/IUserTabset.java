package com.torberel.portal.navigation.tabset;

import com.sap.security.api.IUser;

import java.util.List;
import java.util.Locale;

/**
 * Tabset of a user with its entry points.
 */
public interface IUserTabset {

    /**
     * Tabset ID level delimiter
     */
    public static final String TABSET_ID_DELIMITER = "?";

    /**
     * Entry points level delimiter
     */
    public static final String ENTRY_POINTS_DELIMITER = ",";

    /**
     * Get the unique id of the tabset.
     * 
     * @return Unique tabset ID
     */
    public String getId();

    /**
     * Get localized title of this tabset
     * 
     * @param user
     * @return Localized title
     */
    public String getTitle(IUser user);

    /**
     * Get localized title of this tabset
     * 
     * @param locale
     * @return Localized title
     */
    public String getTitle(Locale locale);

    /**
     * Returns list of user entry points.
     * @return list of user entry points
     */
    public List<IUserEntryPoint> getEntryPoints();

    /**
     * Clear all entry points from tabset
     */
    public void clear();

    /**
     * Returns whether this tabset is default for a portal user.
     * 
     * @return true if this tabset is default
     */
    public boolean isDefault();

    /**
     * Returns whether this tabset is editable
     * 
     * @return Returns whether this tabset is editable
     */
    public boolean isEditable();

    /**
     * Set whether tabset is default or not.
     * 
     * @param flag Flag
     */
    public void setDefault(boolean flag);

    /**
     * Set whether tabset is editable or not.
     * 
     * @param flag Flag
     */
    public void setEditable(boolean flag);

    /**
     * Create the tabset instance from given pcd string.
     * Reverse from toPcdString.
     *
     * @param value
     */
    public void fromPcdString(String value);

    /**
     * Returns PCD string representation of the tabset.
     * @return pcd string
     */
    public String toPcdString();

    /**
     * Create a user tabset from web string.
     * 
     * @param value
     */
    public void fromWebString(String value);

    /**
     * Returns size of the tabset.
     * 
     * @return size of the tabset
     */
    public int getSize();

    /**
     * Sets the size of the tabset.
     * 
     * @param size Size
     */
    public void setSize(int size);

}
