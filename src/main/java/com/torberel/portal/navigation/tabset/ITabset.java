package com.torberel.portal.navigation.tabset;

import java.util.Locale;

/**
 * Tabset with an id, title and description.
 */
public interface ITabset {

    /**
     * Get the unique id of the tabset.
     * 
     * @return Unique tabset ID
     */
    public String getId();

    /**
     * Get original locale with which tabset was created (or updated)
     * 
     * @return Locale of this tabset
     */
    public Locale getOriginalLocale();

    /**
     * Get the tabset title
     * 
     * @return Tabset title
     */
    public String getTitle();

    /**
     * Set the tabset title
     * 
     * @param title Tabset title
     */
    public void setTitle(String title);

    /**
     * Get the tabset description
     * 
     * @return Tabset description
     */
    public String getDescription();

    /**
     * Set the tabset description
     * 
     * @param description Tabset description
     */
    public void setDescription(String description);

}
