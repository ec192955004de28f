package com.torberel.portal.navigation.tabset;

import java.util.List;

/**
 * ITabsets defines a list of user's tabsets.
 */
public interface ITabsets extends List<IUserTabset> {

    /**
     * Tabsets level delimiter
     */
    public static final String TABSETS_DELIMITER = "#";

    /**
     * Get a tabset by it's ID
     * @param tabsetId Tabset ID
     * @return Tabset
     */
    public IUserTabset getTabset(String tabsetId);

    /**
     * Sorts the tabsets list by the sequence number.
     */
    public void sort();

    /**
     * Create a list of tabsets from pcd string (reverse from toPcdString).
     * The list is cleared at the beginning, so it resets its value.
     * 
     * @param pcdString PCD string
     */
    public void fromPcdString(String pcdString);

    /**
     * Returns a string containing all the data of the list and is intended
     * to be saved in PCD. To recreate the list back, use method fromPcdString().
     * 
     * @return String pcd
     */
    public String toPcdString();

}
