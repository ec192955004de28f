package com.torberel.portal.design;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Manages the designs.
 */
public interface IPortalDesignDataManager {
    
    /**
     * Returns the underlying parameter pool.
     * @return the parameter pool.
     */
    IPortalCssDeclarationParameterPool getDesignParameterPool();
    
    /**
     * Returns the underlying value parameter pool.
     * @return the parameter pool.
     * @see IPortalCssValueParameterPool
     */
    IPortalCssValueParameterPool getDesignValueParameterPool();
    
    /**
     * Returns the info object with the corresponding id.
     * @param designId id of the design.
     * @return info object or null, if the design does not exist.
     */
    IPortalDesignInfo getDesignInfo(String designId);
    
    /**
     * Retrieves all available designs.
     * @return array containing all design infos.
     * Empty array, if there is no available design.
     */
    IPortalDesignInfo[] getDesignInfos();

    /**
     * Retrieves all available designs.
     * Consumes more system resources than <code>getDesignInfos()</code>
     * due to file system acess for each design.
     * @return array containing all designs. Empty array, if there is no
     * available design.
     */
    IPortalDesign[] getDesigns();
    
    /**
     * Retrieves the ids of all available designs.
     * @return array containing all ids.
     * Empty array, if there is no available design.
     */
    String[] getDesignIds();
    
    /**
     * Updates the information about the provided design.
     * If the design does not exist, nothing is done.
     * @param designInfo contains the updated design information.
     */
    void updateDesignInfo(IPortalDesignInfo designInfo);
    
    /**
     * Updates the information about the provided design.
     * If the design does not exist, nothing is done.
     * @param design contains the updated design information.
     */
    void updateDesignInfo(IPortalDesign design);
    
    /**
     * Retrieves the design with the provided id.
     * @param designId id of the design.
     * @return requested design. Null, if the design does not exist.
     */
    IPortalDesign getDesign(String designId);
    
    /**
     * Specifies the default design. It will be returned from getDefaultDesign.
     * @param designId id of the default design.
     */
    void setDefaultDesign(String designId);
    
    /**
     * Returns the default design.
     * @return info of default design. Null, if the default design
     * does not exist or no default design is specified.
     * @see #setDefaultDesign
     * @see #getDefaultDesign
     */
    IPortalDesignInfo getDefaultDesignInfo();
    
    /**
     * Returns the default design.
     * Consumes more system resources than getDefaultDesignInfo.
     * due to file system access of the design.
     * @return default design. Null, if the default design 
     * does not exist or no default design is specified.
     * @see #setDefaultDesign
     * @see #getDefaultDesignInfo
     */
    IPortalDesign getDefaultDesign();
    
    /**
     * Copies the specified design.
     * @param designToCopy design to copy.
     * @param newDesignId id of copied design.
     * @param newDesignName the name of the copied design.
     * @return info of copied design.
     * @exception DesignAlreadyExistsException if a design with the newDesignId 
     * already exists.
     */
    IPortalDesignInfo copyDesign(IPortalDesignInfo 
                                 designToCopy,
                                 String newDesignId,
                                 String newDesignName);
    
    /**
     * Copies the specified design.
     * Consumes more system resources than <code>copyDesign(IPortalDesignInfo,String,String)</code>,
     * due to reading all properties of the design from the file system and in case of ITS designs
     * writing the generated CSS files to the disk first.
     * Nevertheless this method is for client applications (like the Design Builder) recommended,
     * for this method allows to update all relevant information of the design.
     * @param designToCopy design to copy. <code>designToCopy.save()</code> will be called.
     * @param newDesignId id of copied design.
     * @param newDesignName the name of the copied design.
     * @return the copied design.
     * @exception DesignAlreadyExistsException if a design with the newDesignId 
     * already exists.
     */
    IPortalDesign copyDesign(IPortalDesign designToCopy,
                             String newDesignId, 
                             String newDesignName);
    
    /**
     * Reloads the data of the given design.
     * @param oldInfo design to refresh. 
     * @return true, if the specified design exists and is actually updated. false, if the
     * design does not exists and therefore no update was possible.
     */
    boolean reloadDesign(IPortalDesignInfo oldInfo);
    
    /**
     * Reloads the data of the given design.
     * @param oldDesign design to refresh.
     * @return the reloaded design or null, if the specified design does not exist and thus
     * a update was not possible.
     */
    IPortalDesign reloadDesign(IPortalDesign oldDesign);
    
    /**
     * Removes the whole directory with all entries herein.
     * @param designInfo the design to delete.
     */
    void deleteDesign(IPortalDesignInfo designInfo);
    
    /**
     * Removes the whole directory with all entries herein.
     * @param design the design to delete.
     */
    void deleteDesign(IPortalDesign design);
    
    /**
     * Saves the given design.
     * @param designInfo design to save.
     */
    void saveDesign(IPortalDesignInfo designInfo);
    
    /**
     * Updates the given design.
     * @param design design to update.
     */
    void saveDesign(IPortalDesign design);
    
    /**
     * Retrieves all available designparts.
     * @return array containing all designparts.
     * Empty array, if there is no available designpart.
     */
    IPortalDesignpart[] getDesignparts();
    
    /**
     * Retrieves the ids of all available designparts.
     * @return array containing all ids.
     * Empty array, if there is no available designpart.
     */
    String[] getDesignpartIds();

    /**
     * Retrieves the designpart with the provided id.
     * @param designpartId id of the designpart.
     * @return requested designpart. Null, if the designpart does not exist.
     */
    IPortalDesignpart getDesignpart(String designpartId);

    /**
     * Creates a new designpart with the provided id.
     * @param designpartId id of the designpart.
     * @return created designpart.
     * @exception DesignpartAlreadyExistsException if a designpart with the designpartId
     * already exists.
     * @exception InvalidDesignpartIdException if the desginpartId is invalid.
     */
    IPortalDesignpart createDesignpart(String designpartId)
    throws DesignpartAlreadyExistsException,
           InvalidDesignpartIdException;
    
    /**
     * Creates a new subdesignpart with the specified id that can be used within any (!) designpart.
     * Use <code>IPortalDesignpart.addSubdesignpart</code> to register the returned <code>SubdesignpartInfo</code>
     * instance with a designpart.
     * @param id the subdesignpart id. NULL is not allowed.
     * @return a new subdesignpart info, an instance of an implementation of <code>IPortalSubdesignpart</code>.
     * @see IPortalDesignpart#addSubdesignpart(IPortalSubdesignpart)
     */
    IPortalSubdesignpart createSubdesignpart(String id);
    
    /**
     * Creates a new subdesignpart with the specified id that can be used within the specified designpart.
     * Use <code>IPortalDesignpart.addSubdesignpart</code> to register the returned <code>SubdesignpartInfo</code>
     * instance with another designpart.
     * You can also directly pass the returned instance to the <code>IPortalDesignpart.addSubdesignpart</code> method
     * no mather whether you use the same or another designpart.
     * @param subdesignpartId the subdesignpart id. NULL is not allowed.
     * @param designpart an instance of an implementation of <code>IPortalDesignPartInfo</code>. <code>isSapDesignPart</code>
     * must be FALSE. May be NULL. In this case <code>createSubdesignpart(String)</code> is executed internally.
     * @return a new subdesignpart info, an instance of an implementation of <code>IPortalSubdesignpart</code>.
     * @see IPortalDesignpart#addSubdesignpart(IPortalSubdesignpart)
     * @see #createSubdesignpart(String)
     */
    IPortalSubdesignpart createSubdesignpart(String subdesignpartId,
                                             IPortalDesignPartInfo designpart);

    /**
     * Deletes the specified designpart.
     * @param designpartInfo designpart to delete.
     */
    
    void deleteDesignpart(IPortalDesignpart designpartInfo);
    /**
     * Determines whether the specified image exists.
     * @param designInfo designInfo
     * @param imageParameter image parameter whose presence shall be checked.
     * @return true, if the image exists, otherwise false.
     */
    
    boolean existsImage(IPortalDesignInfo designInfo,
                        IPortalCssDeclarationImageParameter imageParameter);
    
    /**
     * Determines whether the specified image exists.
     * @param designInfo designInfo
     * @param textDirection text direction does not matter for multi-theme, hence TextDirection.UNKNOWN shall be specified in that case.
     * @param imageParameter image parameter whose presence shall be checked.
     * @return true, if the image exists, otherwise false.
     */
    
    boolean existsImage(IPortalDesignInfo designInfo,
    		TextDirection textDirection,
            IPortalCssDeclarationImageParameter imageParameter);
    

	/**
	 * Saves dirty elements.
	 */
	void save();
    
	/**
     * (Re-)generates the whole design using the specified file parameter and the default values when 
     * there are no values in the parameter pool.<br>
     * Note: <code>generate(true)</code> is called internally.
     */
	void generate();
	
    /**
     * (Re-)generates the whole design using the specified file parameter and the default values when 
     * there are no values in the parameter pool.
     * @param force regenerates everything, if <code>true</code> is passed, only out-of-date TMPLs otherwise.
     */
	void generate(boolean force);
    /**
     * (Re-)generates the whole design using the specified file parameter and the default values when 
     * there are no values in the parameter pool.
     * @param textDirections the text directions under which it is returned. if TextDirection.UNKNOWN is specified, 
     * the ITS images used in CSS24XTRA TMPLs will not be altered whether LTR or RTL.
     * @param force regenerates everything, if <code>true</code> is passed, only out-of-date TMPLs otherwise.
     */
    void generate(TextDirection[] textDirections,boolean force);

    /**
     * (Re-)generates the whole design using the specified file parameter and the default values when 
     * there are no values in the parameter pool.<br>
     * Note: <code>generate(textDirections,true)</code> is called internally.
     * @param textDirections the text directions under which it is returned. if TextDirection.UNKNOWN is specified, 
     * the ITS images used in CSS24XTRA TMPLs will not be altered whether LTR or RTL.
     */
	void generate(TextDirection[] textDirections);
	
    /**
     * (Re-)generates the specified design using the default values when there are no values 
     * in the parameter pool.<br>
     * Note: <code>generate(designInfo,true)</code> is called internally.
     * @param designInfo info about the design to be regenerated.
     */
    void generate(IPortalDesignInfo designInfo);

    /**
     * (Re-)generates the specified design using the default values when there are no values 
     * in the parameter pool.
     * @param designInfo info about the design to be regenerated.
     * @param textDirections the text directions under which it is returned. if TextDirection.UNKNOWN is specified, 
     * the ITS images used in CSS24XTRA TMPLs will not be altered whether LTR or RTL.
     * @param force regenerates everything, if <code>true</code> is passed, only out-of-date TMPLs otherwise.
     */
    void generate(IPortalDesignInfo designInfo, TextDirection[] textDirections, boolean force);
    /**
     * (Re-)generates the whole design using the specified file parameter and the default values when 
     * there are no values in the parameter pool.<br>
     * Note: <code>generate(designInfo,textDirections,true)</code> is called internally.
     * @param designInfo info about the design to be regenerated.
     * @param textDirections the text directions under which it is returned. if TextDirection.UNKNOWN is specified, 
     * the ITS images used in CSS24XTRA TMPLs will not be altered whether LTR or RTL.
     */
    void generate(IPortalDesignInfo designInfo, TextDirection[] textDirections);

    
    /**
     * (Re-)generates the specified designparts for the specified designs using the 
     * specified file and the default values when 
     * there are no values in the parameter pool.
     * @param designInfos designs to be regenerated.
     * @param designpartInfos designparts to be regenerated.
     */

    void generate(IPortalDesignInfo[] designInfos, 
                  IPortalDesignPartInfo[] designpartInfos);
    
    /**
     * (Re-)generates the specified designparts for the specified designs using the 
     * specified parameters file and the default values when 
     * there are no values in the parameter pool.
     * @param designInfos designs to be regenerated.
     * @param designpartInfos designparts to be regenerated.
     * @param textDirections the text directions under which it is returned. if TextDirection.UNKNOWN is specified, 
     * the ITS images used in CSS24XTRA TMPLs will not be altered whether LTR or RTL.
     */

    void generate(IPortalDesignInfo[] designInfos, 
                  IPortalDesignPartInfo[] designpartInfos, 
                  TextDirection[] textDirections);

    /**
     * (Re-)generates the specified designparts for the specified designs using the 
     * specified parameters file and the default values when 
     * there are no values in the parameter pool.
     * @param designInfos designs to be regenerated.
     * @param designpartInfos designparts to be regenerated.
     * @param textDirections the text directions under which it is returned. if TextDirection.UNKNOWN is specified, 
     * the ITS images used in CSS24XTRA TMPLs will not be altered whether LTR or RTL.
     * @param force regenerates everything, if <code>true</code> is passed, only out-of-date TMPLs otherwise.
     */
    void generate(IPortalDesignInfo[] designInfos, 
                  IPortalDesignPartInfo[] designpartInfos, 
                  TextDirection[] textDirections,
                  boolean force); 
        
    /**
     * (Re-)generates the specified designpart files for the specified designs using the 
     * specified parameters file and the default values when there are no values in the parameter pool.
     * @param designInfos designs to be regenerated.
     * @param designpartInfos designparts to be regenerated.
     * @param browsers browsers the design is generated for.
     * @param textDirections the text directions under which it is returned. if TextDirection.UNKNOWN is specified, 
     * the ITS images used in CSS24XTRA TMPLs will not be altered whether LTR or RTL.
     * @param force regenerates only out-of-date files, when force is set to false, otherwise everything.
     */
    void generate(IPortalDesignInfo[] designInfos, 
                  IPortalDesignPartInfo[] designpartInfos,
                  IBrowserDescriptor[] browsers, 
                  TextDirection[] textDirections,
                  boolean force); 
    
    /**
     * (Re-)generates the specified designpart files for the specified designs using the
     * specified parameters file and the default values when
     * there are no values in the parameter pool.
     * @param designInfos designs to be regenerated.
     * @param designpartInfos designparts to be regenerated.
     * @param force regenerates everything, if <code>true</code> is passed, only out-of-date TMPLs otherwise.
     */
    void generate(IPortalDesignInfo[] designInfos,
                  IPortalDesignPartInfo[] designpartInfos,
                  boolean force);
    
    /**
     * (Re-)uses the CSS files for the specified designparts for the specified designs as general
     * and browser specific files of the complete chain of designs derived from the specified design.
     * The declaration sequences of all designparts should not contain any parameters
     * except value parameters.
     * @param designInfo the design for which the files will be re-used.
     */

    void regenerate(IPortalDesignInfo designInfo);
    
    /**
     * (Re-)uses the CSS files for the specified designparts for the specified designs as general
     * and browser specific files of the complete chain of designs derived from the specified design.
     * The declaration sequences of all designparts should not contain any parameters
     * except value parameters.
     * @param designInfo the design for which the files will be re-used.
     * @param force regenerates everything, if <code>true</code> is passed, only out-of-date TMPLs otherwise.
     */
    void regenerate(IPortalDesignInfo designInfo, boolean force); 
	
    /**
     * Adds a new browser with the specified Id to the list of browsers, the design is generated for.
     * @param id is the ID of the browser.
     * @param name is the name of the browser.
     * @param dog on: generate one browser file for all versions <br> 
     *            off: generate one browser file for each version
     * @param parent only inheritance from the specified browsers
     * @return the browser descriptor
     */
    IBrowserDescriptor addBrowser(String id, String name, boolean dog, IBrowserDescriptor parent);    
           
    /**
     * Retrieves all available browser descriptors.
     * @return array containing all browser descriptors.
     * Empty array, if there is no available browser descriptor.
     */
    IBrowserDescriptor[] getBrowsers();
    
    /**
     * Retrieves a browser descriptor for the specified id.
     * @param id the id of the browser (id + versionInfo)
     * @return existing browser descriptor.
     * null if browser id unknown or descriptor is no leaf browser
     */
    IBrowserDescriptor getBrowser(String id);
    
    /** Removes a browser.
     * @param browser the browser reference
     */
    void deleteBrowser(IBrowserDescriptor browser);
    
    /**
     * Retrieves the CSS declaration sequence for the specified designpart and sequenceId.
     * @param sequenceId id of the sequence to be retrieved.
     * @param designId id of the design.
     * @param designpartId id of the corresponding designpart.
     * @param create shall the sequence be create if it not exists
     * @return existing or new instance
     */
    IPortalCssDeclarationSequence getCssDeclarationSequence(String sequenceId, String designId, String designpartId,boolean create);
    
    /**
     * Put as image resource for the image specified by the specified IMAGE parameter.
     * @param designInfo designInfo
     * @param imageParameter IMAGE parameter that specifies the image with the 
     * @param imageStream imageStream with the image in the specified format 
     * (must correspond to the image extension specified by the image parameter).
     * @return true, if the resource stream could be put.
     */
    
    boolean putImageResource(IPortalDesignInfo designInfo,
                             IPortalCssDeclarationImageParameter imageParameter,
                             InputStream imageStream);
    
    /**
     * Put as image resource for the image specified by the specified IMAGE parameter.
     * @param designInfo designInfo
     * @param textDirection text direction does not matter for multi-theme, hence TextDirection.UNKNOWN shall be specified in that case.
     * @param imageParameter IMAGE parameter that specifies the image with the 
     * @param imageStream imageStream with the image in the specified format 
     * (must correspond to the image extension specified by the image parameter).
     * @return true, if the resource stream could be put.
     */
    boolean putImageResource(IPortalDesignInfo designInfo,
    		TextDirection textDirection,
            IPortalCssDeclarationImageParameter imageParameter,
            InputStream imageStream);
    
    /**
     * Put as image resource for the image specified by the specified IMAGE parameter.
     * @param design design
     * @param imageParameter IMAGE parameter that specifies the image with the 
     * @param imageStream imageStream with the image in the specified format 
     * (must correspond to the image extension specified by the image parameter).
     * @return true, if the resource stream could be put.
     * @see #putImageResource(IPortalDesignInfo, IPortalCssDeclarationImageParameter, InputStream)
     */
    boolean putImageResource(IPortalDesign design,
                             IPortalCssDeclarationImageParameter imageParameter, 
                             InputStream imageStream);
    
    /**
     * Gets the corresponding image resource of the passed design and image parameter.
     * @param designId ID of the design.
     * @param imageParameter the image parameter.
     * @param textDirection the text direction under which it is returned. if TextDirection.UNKNOWN is specified, 
     * the ITS specific image is returned.
     * @param url is the URL (raw or in the form "native://unit/path"). If <CODE>null</CODE>, the file contained in the URL
     * parameter is retrieved.
     * @return the resource stream or null if there is no corresponding image.
     */
    InputStream getImageResource(String designId,
                                 IPortalCssDeclarationImageParameter imageParameter,
                                 TextDirection textDirection, 
                                 String url);
    
    /**
     * Gets the corresponding image resource of the passed design and image parameter for a particular browser.
     * @param designInfo the design info/
     * @param textDirection the text direction under which it is returned. if TextDirection.UNKNOWN is specified, 
     * the ITS specific image is returned.
     * @param imageParameter the image parameter.
     * @return the resource stream or null if there is no corresponding image.
     * @see IBrowserDescriptor
     */
     InputStream getImageResource(IPortalDesignInfo designInfo, TextDirection textDirection, IPortalCssDeclarationImageParameter imageParameter);
     
     /**
      * Gets the relative path of the image. Participates in re-generation.
      * @param textDirection the text direction under which it is returned. if TextDirection.UNKNOWN is specified, 
      * the ITS specific image is returned.
      * @param imageParameter CITS  (version | name) | ITS(UNDEFINED)
      * @return the relative image path.
      * @see IBrowserDescriptor
      */
     String getRelativeImagePath(TextDirection textDirection, IPortalCssDeclarationImageParameter imageParameter);    
    
    /**
     * Gets the corresponding image resource of the passed design and image parameter.
     * @param designInfo the design info/
     * @param imageParameter the image parameter.
     * @see #getImageResource(String, IPortalCssDeclarationImageParameter, TextDirection, String)
     * @return the resource stream or null if there is no corresponding image. 
     */
    InputStream getImageResource(IPortalDesignInfo designInfo, IPortalCssDeclarationImageParameter imageParameter);
    
    /**
     * Gets the corresponding image resource of the passed design and image parameter.
     * @param design the design/
     * @param imageParameter the image parameter.
     * @return the resource stream or null if there is no corresponding image.
     * @see #getImageResource(String, IPortalCssDeclarationImageParameter, TextDirection, String)
     */
    InputStream getImageResource(IPortalDesign design, IPortalCssDeclarationImageParameter imageParameter);
    
    /**
     * Gets the corresponding image resource of the passed design and image parameter.
     * @param imagePath the path to the image resource including the design and the designpart (XYZ = Right To Left):<br>
     * <code>/deploy/md/designparts/&lt;dpName&gt;/&lt;version&gt;/images/&lt;image&gt;rl.&lt;extension&gt;/</code> 
	 * for MD (multi-theme) images with version is in for of <i>major</i>.<i>minor</i>.<i>sp</i>.<i>pl</i><br>
     * <code>/deploy/&lt;designName&gt;/designparts/&lt;dpName&gt;/images/&lt;image&gt;_XYZ.&lt;extension&gt;/</code> 
     * for designpart images.<br>
     * <code>/deploy/&lt;designName&gt;/images/&lt;image&gt;rl.&lt;extension&gt;/</code> for individual (non-multi-theme) 
     * design images.<br>
     * The path has to start with a "/" and will be used as raw URI to return the requested image.
     * @return the resource stream or null if there is no corresponding image.
     * @see #getImageResource(String, IPortalCssDeclarationImageParameter, TextDirection, String)
     */
    InputStream getImageResource(String imagePath);
    
    /**
     * Creates a new CSS Declaration item.
     * @param declName the CSS declaration name.
     * @param declValue the CSS declaration value.
     * @return a new (empty) instance of <code>IPortalCssDeclarationItem</code>.
     */
	IPortalCssDeclarationItem createCssDeclarationItem(String declName, String declValue);
	
    /**
     * Creates a new CSS Declaration item.
     * @param declName the CSS declaration name.
     * @param declValue the CSS declaration value.
     * @param designpartInfo the corresponding designpartInfo. No effect in NON MULTI-DEPLOYMENT case.
     * May be NULL.
     * @return a new (empty) instance of <code>IPortalCssDeclarationItem</code>.
     */
	IPortalCssDeclarationItem createCssDeclarationItem(String declName, 
			                                     String declValue,
				                                 IPortalDesignPartInfo designpartInfo);

	/**
	 * Creates a new image URL parameter ambit.
     * @param browser the associated browser.
     * @param textDirection the associated text direction.
	 * @return a new (empty) instance of <code>IPortalCssDeclarationItsImageParameter</code>.
	 */
	IPortalCssDeclarationItsImageParameter createItsImageParameter(IBrowserDescriptor browser, 
	                                                               short textDirection);

	/**
	 * Creates a new CSS Value item.
	 * @param parameterName the name of the VALUE parameter.
	 * @return a new (empty) instance of <code>IPortalCssDeclarationItem</code>.
	 */
	IPortalCssValueItem createCssValueItem(String parameterName);
    
    /**
     * Sets the MDS/multi-theme related type and ID in the <code>its.xml</code> corresponding to the specified design.
     * @param designInfo IPortalDesignInfo of the design.
     */
    void updateItsDeployment(IPortalDesignInfo designInfo);

    /**
     * Enables or disables the multipe data manager mode. 
     * The current data manager AND ALL OTHERS pointing to the same directory with the same mode are set to the specified mode, 
     * because <code>PersistingDesignObject</code>s handle that.
     * @param mode
     */
    void setMultiDataManagerMode(boolean mode);
    
    /**
     * Returns whether the multiple data manager mode is enabled or not. If it is, then several data managers can have
     * access to a particular design. To avoid conflicts use <code>setDesignLock(...)</code> and <code>releaseDesignLock(...)</code>.
     * @return whether the multiple data manager mode is enabled.
     */
    boolean getMultiDataManagerMode();
    
    /**
     * Call this method to request the associated read-for-update/write-update lock for a design. 
     * It has effect only in the multiple data manager mode. 
     * As long as some lock is hold, the specified client is allowed to edit the specified design.
     * <p>
     * If this data manager does not has multiple data manager mode enabled, an <code>IllegalArgumentException</code>
     * is thrown.
     * @param designId the ID of the design.
     * @param client the ID of the client (typically its name).
     * @param requiredPassword the required password enables to reass temporarily a current lock. Specify NULL as password if 
     * you are interested in the first lock
     * if there is no locked design or you just want to use <code>isDesignLocked(String)</code> to find out whether a design is locked
     * aor or not. If there is a locked design and you know its password you can re-assess the lock by specifying the requiredPassword
     * parameter appropriately. Use 'releaseDesignLock(String,String,String)' in order to release a lock anytime again.
     * @exception CannotLockDesignException 
     * if there is already a design lock
     * or if the specified lock password is not valid
     * or if the designId is not valid
     * or if designId is NULL and there are several locked designs.
     */
    void setDesignLock(String designId, 
    		           String client, 
    		           String requiredPassword) throws CannotLockDesignException;
    
    /**
     * Call this method to release an associated read-for-update/write-update lock for a design. It has effect only in the
     * multiple data manager mode. 
     * <p>
     * If this data manager does not has multiple data manager mode enabled, an <code>IllegalArgumentException</code>
     * is thrown.
     * @param designInfo design
     * @param client the client (has to be the client that was passed to <code>setDesignLock(...)</code> 
     * when the lock was requested in the first place).
     * @param password the the password of the lock (has to be the password that was provided by 
     * <code>setDesignLock(...)</code> when the lock was requested in the first place).
     * @return true, if the lock was released successfully, ie if the passed client owned the lock 
     * or if the specified design does not exist, otherwise false.
     * If the lockPass parameter is null the lock will be released anyway. This option should be used
     * for administrational purposes only.
     */
    boolean releaseDesignLock(String designInfo, 
    		                  String client, 
    		                  String password);
    
    /**
     * Updates the <its.xml> entries for multi-deployment for the passed design.
     * @param design
     */
    void updateItsDeployment(IPortalDesign design);

    /**
     * Upgrades all designs to the current version.
     * @return NULL if no design has been upgraded by teh call.
     * Otherwise, an array of length <code>1</code> containing <code>DesignInfo</code>s for each design upgraded.
     */
    IPortalDesignInfo[] upgrade();
    
    /**
     * Upgrades a design to the current version.
     * @param design
     * @return NULL if the design has not been upgraded by teh call.
     * Otherwise, an array of length <code>1</code> containing <code>DesignInfo</code>s for each design upgraded.
     */
    IPortalDesignInfo[] upgrade(IPortalDesignInfo design);
    
    /**
     * Upgrades a design to a particular version.
     * @param design
     * @param version
     * @return NULL if the design has not been upgraded by the call.
     * Otherwise, an array of length <code>1</code> containing <code>DesignInfo</code>s for each design upgraded.
     */
    IPortalDesignInfo[] upgrade(IPortalDesignInfo design, IPortalDesignVersionInfo version);

    /**
     * Upgrades a design to the preferred version of the installed data manager implementation.
     * @param design
     * @param force
     * @return NULL if the design has not been upgraded by teh call.
     * Otherwise, an array of length <code>1</code> containing <code>DesignInfo</code>s for each design upgraded.
     */
    IPortalDesignInfo[] upgrade(IPortalDesignInfo design, boolean force);
    
    /**
     * Upgrades all designs to the current version.
     * @param force upgrades designs, even if they are already of the current version.
     * @return NULL if no design has been upgraded by teh call.
     * Otherwise, an array of length <code>1</code> containing <code>DesignInfo</code>s for each design upgraded.
     */
    IPortalDesignInfo[] upgrade(boolean force);

     /**
      * Upgrades a design to the current version for a set of text directions.
      * @param design the design.
      * @param textDirections an array of text directions.
      * @param force upgrades designs even if they are already of the current version.
      * @return NULL if the design has not been upgraded by teh call.
      * Otherwise, an array of length <code>1</code> containing <code>DesignInfo</code>s for each design upgraded.
      */
    IPortalDesignInfo[] upgrade(IPortalDesignInfo design, TextDirection[] textDirections, boolean force);

    /**
     * Imports the whole content of a ZIP implying an exported design into a new target design.
     * @param validContent valid <code>zip</code> file test file.
     * @param designId the name of the design that will be used (not what was used in the zip file).
     * @return ILogEntry[] a list of log entries (names of files that were not copied).
     * Empty array if everything happened without any problem at all.
     */
    ILogEntry[] importDesign(byte[] validContent, 
                             boolean validate, 
                             String designId);

    /**
     * Imports the whole content of a ZIP implying an exported design into a new target design.
     * @param validContent valid <code>zip</code> file test file.
     * @param designId the name of the design that will be used (not what was used in the zip file).
     * @param lockKey lockKey
     * @return ILogEntry[] a list of log entries (names of files that were not copied).
     * Empty array if everything happened without any problem at all.
     */
    ILogEntry[] importDesign(byte[] validContent, 
                             boolean validate, 
                             String designId,
                             String lockKey) throws CannotLockDesignException ;
    /**
     * Imports the whole content of a ZIP implying an exported design into a new target design.
     * @param validContent valid <code>zip</code> file test file.
     * @param designId the name of the design that will be used (not what was used in the zip file).
     * @param owner the owner of the design (used only when <code>designId == null</code>).
     * @param lockKey the lock key.
     * @return ILogEntry[] a list of log entries (names of files that were not copied).
     * Empty array if everything happened without any problem at all.
     */
    ILogEntry[] importDesign(byte[] validContent, 
                             boolean validate, 
    		                 String designId,
                             String owner,
                             String lockKey) throws CannotLockDesignException;
    
    /**
     * Imports the whole content of a ZIP implying an exported design into a new target design.
     * @param validContent valid <code>zip</code> file test file.
     * @return ILogEntry[] a list of log entries (names of files that were not copied).
     * Empty array if everything happened without any problem at all.
     */
    ILogEntry[] importDesign(byte[] validContent,
                             boolean validate);
    
    /**
     * Exports the specified design.
     * @param designInfo the design to export.
     * @return the exported content.
     */
    byte[] exportDesign(IPortalDesignInfo designInfo);
    
    /**
     * Retrieves all its mime resources for the given design info, this includes "browser" resources
     * @param designInfo the design to work on
     * @return a zipinputstream
     */
    ZipInputStream getAllItsMimeResources(IPortalDesignInfo designInfo);
    
    /**
     * Retrieves all its mime resources for the given design info, this includes "browser" resources
     * @param designInfo the design to work on
     * @return a zipinputstream
     */
    ZipInputStream getAllPortalMimeResources(IPortalDesignInfo designInfo);
    
    /**
     * Returns the base directory of the preferred server type.
     * @return the base directory.
     */
	File getPreferredServerTypeBaseDir();
    
    /**
     * Determines whether a parameter-in-focus name/description/link 
     * of a designelement or subdesignelement
     * has been modified since the belonging RDM has been refreshed the last time.
     * This information is valid for all references to the RDM and the currently connected  
     * reference allowed to hold a instance of <code>IDataManager</code>.
     * @return true, if some parameter-in-focus name, description or link has been modified.
     */
    boolean isParameterNameOrDescriptionModified();
    
    /**
     * Determines whether a browser has been added. This information is valid for all references to the RDM and the 
     * currently connected  reference allowed to hold a instance of <code>IDataManager</code>.
     * @return true, if some browser has been modified.
     */   
    boolean hasAnyBrowserChanged();
    
}
