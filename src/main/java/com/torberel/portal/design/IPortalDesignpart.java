package com.torberel.portal.design;

/**
 * Represents a designpart (one css file).
 */
public interface IPortalDesignpart extends IPortalDesignDocument {
    /**
     * Returns the id of the designpart.
     * @return id of the designpart.
     */
    String getId();
    
    /**
     * Returns the logical name of the designpart.
     * @return logical name of the designpart
     */
    String getName();

    /**
     * Determines whether the designpart is provided by SAP.
     * @return true, if designpart is SAP.
     */
    boolean isSAPDesignpart();

    /**
     * Returns the directory in which the CSS files are stored.
     * @return css filebase dir.
     */
    String getCssFileBaseDir();
    
    /**
     * Sets the directory in which the CSS files are stored.
     * @param cssFileBaseDir
     */
    void setCssFileBaseDir(String cssFileBaseDir);

    /**
     * Autoloads the designpart.
     * @param autoload
     */
    void setAutoload(boolean autoload);
    
    /**
     * Determines whether the designpart has to be autoloaded.
     * @return true, if designpart is autoloaded, otherwise false.
     */
    boolean isAutoload();
    
    /**
     * Determines if this designpart is browseroriented or independent.
     * @param hasChangedBrowserDependancy true or false.
     */
    void setHasBrowserDependancy(boolean hasChangedBrowserDependancy);
    
    /**
     * Determines whether the style sheet file for the designpart can be browser dependent. If
     * false, only one file is generated and used for all browsers.
     * All declarations that are not covered by explicit browser files has use the general file.
     * @return true, if designpart depends on browser.
     * @see #getCssDeclarationSequence(IBrowserDescriptor, String, boolean)
     */
    boolean hasBrowserDependancy();
    
    /**
     * Sets the description of the designpart.
     * @param description to set.
     */
    void setDescription(String description);
    
    /**
     * Returns description of the designpart.
     * @return the description of the designpart.
     */
    String getDescription();
    
    /**
     * Adds a new sequence to this designpart, appends it to the list of sequences for
     * the specified browser and returns it.
     * @param sequenceId the sequence ID unique within this deployed designpart in the BROWSER namespace.
     * @param browser the browser. If NULL, the "common" CSS file will used.
     * @return a new sequence.
     */
    IPortalCssDeclarationSequence addCssDeclarationSequence(
    	                           IBrowserDescriptor browser,
    	                           String sequenceId);
    
    
    /**
     * Adds a new sequence to this designpart, appends it to the list of sequences for
     * the specified browser and returns it.
     * @param sequenceId the sequence ID unique within this deployed designpart in the BROWSER namespace.
     * @param browser the browser. If NULL, the "common" CSS file will used.
     * @param position if the sequence has to be inserted at a particular position (recommended):
     * This has to be not less than 0 and equal or less than the current number of sequences or
     * a SequenceAlreadyPresentException is thrown. If the position is NULL, the sequence is added
     * to the end of the sequence list.
     * @return a new sequence.
     * @exception  SequenceAlreadyContainedException 
     * if there is already a Sequence with the specified name.
     */
    IPortalCssDeclarationSequence addCssDeclarationSequence(
        IBrowserDescriptor browser,
        String sequenceId,
        int position)
        throws SequenceAlreadyContainedException;
        
    /**
     * Returns all sequences for the passed browser in the correct order.
     * @param browser the browser. If NULL, the "common" CSS file will used.
     * @param withCommonIfNoneForParticularBrowser indicates whether the CSS sequences for the particular browser
     * shall be returned or, if there is, for the common browser instead.
     * @return an array of length 0 or higher containing all sequences.
     */
    IPortalCssDeclarationSequence[] 
        getCssDeclarationSequences(IBrowserDescriptor browser, boolean withCommonIfNoneForParticularBrowser);
    
    /**
     * Returns the sequence with the passed ID.
     * @param browser the browser.
     * @param sequenceId the sequence ID unique within this deployed designpart in the BROWSER namespace.
     * @param createJustInTime if the sequence has to be created if it does not exists.
     * @return a sequence with the specified id or NULL if there is none.
     */
    IPortalCssDeclarationSequence 
        getCssDeclarationSequence(
            IBrowserDescriptor browser, 
            String sequenceId, 
            boolean createJustInTime);
    
	/**
	 * Deletes the sequence with the passed by it IDs.
	 * If the sequence does not exists nothing is performed.
	 * @param browser the browser.
	 * @param sequenceId the sequence ID unique within this deployed designpart in the BROWSER namespace.
     * @return flag indicating whether the sequence has been removed.
	 */
    boolean deleteCssDeclarationSequence(IBrowserDescriptor browser, 
    		                             String sequenceId);
    
    /**
     * Retrieves the sequence cascade.
     * This is an array containing the sequences in the correct order (merging order):
     * The first element is the elements <code>CssDeclarationSequence</code> from the <code>common</code> CSS file,
     * all further entries from <i>more and more</i> browser specific CSS files. By ignoring duplicate entries, you
     * get the CSS value of the requested CSS declaration based on the requested browser.
     * @param browser the browser. If NULL, the "common" CSS file will used.
     * @param sequenceId id of the sequence to be retrieved.
     * @return array of <code>CSSDeclarationSequenceInfo</code>.
     * Has a length of 0 or higher. The array may contain NULL values as they indicate that there was no
     * further <code>CssDeclarationSequence</code> containing the requested one.
     */
     IPortalCssDeclarationSequence[] 
        getCascade(
           IBrowserDescriptor browser, 
           String sequenceId);

     /**
      * Retrieves all sequences in the same cascade that you can retrieve using
      * <code>getCascaded(IBrowsreInfo, String)</code>.
      * @param sequence the sequence.
      * @return the cascade of CSS declaration sequencessequences as
      * <code>IPortalCssDeclarationSequence[]</code>.
      * @see {@link #getCascade(IBrowserDescriptor, String)}
      */
     IPortalCssDeclarationSequence[] 
     getCascade(IPortalCssDeclarationSequence sequence);
     
     /**
      * Provides all predetermined designpart informations. This designpart has to return null if
      * a specific information does not exist.
      * @return the designpart info
      */
     IPortalDesignPartInfo getDesignpartInfo();
     
     /**
      * Returns the version of this designpart.
      * @return the version.
      */
     IPortalDesignVersionInfo getVersion();
     
     /**
      * Returns the subdesignpartId string defined in this designparts <CODE>its.xml</CODE>
      * that uniquely identifies the subdesignpart used.
      * @param subdesignparId the id of the needed subdesignpart.
      * @return the subdesignpartId which may also be null if no id is defined for this subdesignpart in the <CODE>its.xml</CODE>.
      */
     IPortalSubdesignpart getSubdesignpart(String subdesignparId);
     
    /**
     * @return the initial subdesignparts of this designpart
     */
    IPortalSubdesignpart[] getSubdesignparts();
 
    /**
     * Adds a new subdesignpart to this (deployed) designpart.
     * Get an instance of IPortalSubdesignpart e.g. using <code>DataManager.createSubdesignpart(String)</code>
     * or <code>PortalDesignpart.createSubdesignpart(String)</code>.
     * Typically you use the static method <code>DataManager.createSubdesignpart(PortalDesignpart)</code>.
     * @param subdesignpart the subdesignpart. Not NULL.
     */
    void addSubdesignpart(IPortalSubdesignpart subdesignpart);
    
    /**
     * Removes an existing subdesignpart from the (deployed) designpart.
     * @param subdesignpart the subdesignpart. Not NULL.
     * @return TRUE, if the designpart has been removed. FALSE if the designpart was not found.
     * @throws SubdesignpartIsUsedException if the subdesignpart is in use.
     */
    boolean removeSubdesignpart(IPortalSubdesignpart subdesignpart);
}
